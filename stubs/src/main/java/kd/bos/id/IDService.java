// Stand-in for the platform's IDService, written from this project's calls; not the real thing.
package kd.bos.id;

import host.Store;

public class IDService {
    private static final IDService SERVICE = new IDService();

    public static IDService get() {
        return SERVICE;
    }

    public long genLongId() {
        return Store.get().nextId();
    }
}
