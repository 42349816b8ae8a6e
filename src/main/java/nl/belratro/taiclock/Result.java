/*
 * Pairs an offset value with a flag marking it valid.
 */
package nl.belratro.taiclock;

class Result {
    public Long offset;
    public boolean valid;

    Result(long offset, boolean valid) {
        this.offset = offset;
        this.valid = valid;
    }
}
