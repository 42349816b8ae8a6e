package nl.belratro.taiclock;

/**
 * Because ON is a compile-time constant, setting it false drops the guarded blocks.
 */
public final class Debug {
	// Debugging code to show or hide a code section.
	// Can be used like follows:
	// if(Debug.ON) { code section... }
	public static final boolean ON = true;
}
