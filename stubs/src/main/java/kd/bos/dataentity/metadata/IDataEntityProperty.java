// Stand-in for the platform's property interface, written from this project's calls; not the real thing.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
