// Stand-in for the platform's IPageCache, written from this project's calls; not the real thing.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
