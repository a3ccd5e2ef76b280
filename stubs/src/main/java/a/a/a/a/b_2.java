// Stand-in for the start callback of the unidentified SDK a.a.a (not served).
package a.a.a.a;

public interface b_2 {

    /** The SDK started. */
    void a();

    /** The SDK failed to start. */
    void a(Exception e);
}
