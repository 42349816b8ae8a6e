/*
 * Builds the about, changes, date-out-of-range and TAI count entry dialogs. The two entry dialogs
 * prefill their field from the clock's hex or decimal text and pass every edit through
 * MyTextWatcher. Depending on the "customkeyboard" setting, they either add an in-layout
 * KeyboardView or leave input to the system keyboard. OK parses the field and hands the count to
 * the activity through setTAIfromDialog, while Cancel or an empty field calls resumeClock.
 * onActivityCreated then hides or shows the system soft keyboard to match the same setting.
 */
package nl.belratro.taiclock;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.inputmethodservice.Keyboard;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * One fragment builds several dialogs, chosen by the "dialogid" argument; an unknown id yields
 * null. For the TAI count entries the hosting activity must implement MyAlertDialogListener, because it is
 * cast to that type.
 */
public class MyAlertDialog extends DialogFragment {

	/**
	 * Read with a default of true in both entry dialogs and in onActivityCreated, so all three
	 * agree when the key is absent.
	 */
	static final String KEY_CUSTOM_KEYBOARD = "customkeyboard";

	/**
	 * Holds the setting as last read; each entry case reads it again before choosing a layout.
	 */
	private Boolean customKbd;
	/**
	 * Kept as fields because the OK listeners and MyTextWatcher read the entry fields after
	 * onCreateDialog has returned.
	 */
	private EditText etTAIdecedit;
	private EditText etTAIhexedit;
	private Keyboard mDecimalKeyboard;
	private DecimalKeyboardView mDecimalKeyboardView;
	private Keyboard mHexadecimalKeyboard;
	private HexadecimalKeyboardView mHexadecimalKeyboardView;

	public interface MyAlertDialogListener {
		void resumeClock();
		void setTAIfromDialog(long newTAIcount);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A missing "dialogid" argument reads as 0 through getInt.
		int dialogId = getArguments().getInt("dialogid");
		String aboutMessage;
		switch (dialogId) {
		case TAIClock.ABOUT_DIALOG_ID:
			PackageInfo pInfo;
			String version;
			// The version comes from the installed package; if the package can't be found, a
			// fallback string is shown instead.
			try {
				pInfo = getActivity().getPackageManager().getPackageInfo(
						getActivity().getPackageName(), 0);
				version = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				version = getString(R.string.version_not_found);
			}
			aboutMessage = getString(R.string.about_message) + " " + version;
			return new AlertDialog.Builder(getActivity())
					.setTitle(getResources().getText(R.string.About))
					.setMessage(aboutMessage)
					.setPositiveButton(getString(R.string.OK),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// Do nothing.
											}
										}).create();
		case TAIClock.TAIHEX_DIALOG_ID: // Enter hexadecimal TAI count.
			// The setting picks the layout, and only the layout chosen for the custom keyboard is
			// searched for the keyboard view.
			customKbd = TAIClock.settings.getBoolean(KEY_CUSTOM_KEYBOARD, true);
			final View enterTAIhexView = LayoutInflater.from(getActivity())
					.inflate(((customKbd)?R.layout.dialog_taihex_entry:R.layout.dialog_taihex_entry_0), null);
			etTAIhexedit = enterTAIhexView
					.findViewById(R.id.taihex_edit);
			// The prefill is set before the watcher is attached, so it is not filtered.
			etTAIhexedit.setText(TAIClock.tvTAIhex.getText());
			etTAIhexedit.addTextChangedListener(new MyTextWatcher(dialogId));
	        etTAIhexedit.requestFocus();
	        if(customKbd) {
		        // Consuming every touch keeps taps from reaching the EditText, so the field is
		        // edited through the custom keyboard's keys.
		        etTAIhexedit.setOnTouchListener( new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
		        });
				mHexadecimalKeyboard = new Keyboard(enterTAIhexView.getContext(), R.xml.hexadecimal_keyboard);
				mHexadecimalKeyboardView = enterTAIhexView.findViewById(R.id.hexadecimal_keyboard_view);
				mHexadecimalKeyboardView.setKeyboard(mHexadecimalKeyboard);
				// The keyboard view drives etTAIhexedit through BasicOnKeyboardActionListener.
				mHexadecimalKeyboardView.setOnKeyboardActionListener(new BasicOnKeyboardActionListener(etTAIhexedit));
	        }
			return new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.EnterTAIhex))
					.setView(enterTAIhexView)
					.setPositiveButton(getString(R.string.OK),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// The watcher leaves only hex digits. An empty
												// field is a cancel; a value above Long.MAX_VALUE
												// is clamped like any other count that is too large.
												String hex = etTAIhexedit.getText().toString();
												if (hex.length() == 0) {
													((MyAlertDialogListener) getActivity()).resumeClock();
													return;
												}
												long newTAIcount;
												try {
													// Example: "7FFFFFFFFFFFFFFF" parses to
													// Long.MAX_VALUE, while "8000000000000000" throws
													// and lands on the same value.
													newTAIcount = Long.parseLong(hex, 16);
												} catch (NumberFormatException e) {
													newTAIcount = Long.MAX_VALUE;
												}
												((MyAlertDialogListener) getActivity())
														.setTAIfromDialog(newTAIcount);
											}
										})
					.setNegativeButton(getString(R.string.Cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												((MyAlertDialogListener) getActivity())
														.resumeClock();
											}
										}).create();
		case TAIClock.TAIDEC_DIALOG_ID: // Enter decimal TAI count.
			customKbd = TAIClock.settings.getBoolean(KEY_CUSTOM_KEYBOARD, true);
			final View enterTAIdecView = LayoutInflater.from(getActivity())
					.inflate(((customKbd)?R.layout.dialog_taidec_entry:R.layout.dialog_taidec_entry_0), null);
			etTAIdecedit = enterTAIdecView
					.findViewById(R.id.taidec_edit);
			// As in the hex case, the prefill is set before the watcher is attached.
			etTAIdecedit.setText(TAIClock.tvTAIdec.getText());
			etTAIdecedit.addTextChangedListener(new MyTextWatcher(dialogId));
	        etTAIdecedit.requestFocus();
	        if(customKbd) {
		        etTAIdecedit.setOnTouchListener( new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
		        });
				mDecimalKeyboard = new Keyboard(enterTAIdecView.getContext(), R.xml.decimal_keyboard);
				mDecimalKeyboardView = enterTAIdecView.findViewById(R.id.decimal_keyboard_view);
				mDecimalKeyboardView.setKeyboard(mDecimalKeyboard);
				mDecimalKeyboardView.setOnKeyboardActionListener(new BasicOnKeyboardActionListener(etTAIdecedit));
	        }
			return new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.EnterTAIdec))
					.setView(enterTAIdecView)
					.setPositiveButton(getString(R.string.OK),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// The watcher leaves only decimal digits. An empty
												// field is a cancel; more than 9223372036854775807
												// is clamped like any other count that is too large.
												String dec = etTAIdecedit.getText().toString();
												if (dec.length() == 0) {
													((MyAlertDialogListener) getActivity()).resumeClock();
													return;
												}
												long newTAIcount;
												try {
													// Example: "9223372036854775808", one past the
													// maximum, throws and becomes Long.MAX_VALUE.
													newTAIcount = Long.parseLong(dec, 10);
												} catch (NumberFormatException e) {
													newTAIcount = Long.MAX_VALUE;
												}
												((MyAlertDialogListener) getActivity())
														.setTAIfromDialog(newTAIcount);
											}
										})
					.setNegativeButton(getString(R.string.Cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												((MyAlertDialogListener) getActivity())
														.resumeClock();
											}
										}).create();
		case TAIClock.CHANGES_DIALOG_ID:
			return new AlertDialog.Builder(getActivity())
					.setTitle(getResources().getText(R.string.Changes))
					.setMessage(R.string.changes_message)
					.setPositiveButton(getString(R.string.OK),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// Do nothing.
											}
										}).create();
		case TAIClock.NUMBER_TOO_LARGE_DIALOG_ID:
			return new AlertDialog.Builder(getActivity())
					.setTitle(getResources().getText(R.string.DateOutOfRange))
					.setIcon(R.drawable.ic_dialog_alert)
					.setMessage(R.string.numberTooLarge)
					.setPositiveButton(getString(R.string.OK),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// OK only closes the dialog, so the range check
												// stays on.
												dialog.dismiss();
											}
										})
					.setNegativeButton(getString(R.string.Donotwarn),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Turns the range check off persistently; commit
												// writes synchronously before the dialog closes.
												SharedPreferences.Editor editor = TAIClock.settings.edit();
												editor.putBoolean(TAIClock.KEY_DATERANGE_CHECK,false);
												editor.commit();
												dialog.dismiss();
											}
										}).create();
		default:
			return null;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Dialog dialog = getDialog();
			// The soft input mode follows the same setting: forced hidden when the custom keyboard
			// is used, and forced visible otherwise. It is applied for every dialog id, not only
			// the entry dialogs.
			if (TAIClock.settings.getBoolean(KEY_CUSTOM_KEYBOARD, true))
				dialog.getWindow().setSoftInputMode(
						LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			else
				dialog.getWindow().setSoftInputMode(
						LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/**
	 * Strips characters that are not allowed from the entry field: non-hex for the hex entry, non-decimal
	 * otherwise. It then puts the cursor back where it was before the edit.
	 */
	class MyTextWatcher implements TextWatcher {

		// to keep track of alterations
		int callLevel = 0;
		/**
		 * The dialog id decides both the character filter and which entry field is rewritten.
		 */
		int mId;
		/**
		 * Selection start captured before the user's edit; it stays -1 until first captured, and
		 * while it is -1 no cursor is restored.
		 */
		int cursorPos = -1;

		MyTextWatcher(int Id) {
			mId = Id;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// setText below fires this watcher again; raising callLevel first makes the nested
			// beforeTextChanged skip, so cursorPos keeps the position from before the edit.
			callLevel = callLevel + 1;
			String string = s.toString();
			// \P{XDigit} removes anything except 0-9, a-f and A-F; \P{Digit} removes anything
			// except 0-9.
			String streamlined = string.replaceAll((mId==TAIClock.TAIHEX_DIALOG_ID) ? "\\P{XDigit}" : "\\P{Digit}", "");
			// Rewrites only when something was removed, which also ends the recursion, because the
			// nested call sees clean text. Example: "123" with the cursor at 1, plus a typed x,
			// gives "1x23"; it is rewritten to "123" and the cursor returns to 1.
			if (streamlined.length() != string.length()) {
				switch (mId) {
				case TAIClock.TAIDEC_DIALOG_ID:
					etTAIdecedit.setText(streamlined);
					if (cursorPos >= 0)
						etTAIdecedit.setSelection(cursorPos, cursorPos);
					break;
				case TAIClock.TAIHEX_DIALOG_ID:
					etTAIhexedit.setText(streamlined);
					if (cursorPos >= 0)
						etTAIhexedit.setSelection(cursorPos, cursorPos);
					break;
				default:
					break;
				}
			}
			callLevel = callLevel - 1;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// Captures the cursor only for user edits, not for the watcher's own setText.
			if (callLevel == 0) {
				switch (mId) {
				case TAIClock.TAIDEC_DIALOG_ID:
					cursorPos = etTAIdecedit.getSelectionStart();
					break;
				case TAIClock.TAIHEX_DIALOG_ID:
					cursorPos = etTAIhexedit.getSelectionStart();
					break;
				default:
					break;
				}
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
	    }

	}
}
