// Stand-in for the platform's RefObject, written from this project's calls; not the real thing.
package kd.bos.dataentity;

public class RefObject<T> {
    private T value;

    public void setValue(T value) {
        this.value = value;
    }
}
