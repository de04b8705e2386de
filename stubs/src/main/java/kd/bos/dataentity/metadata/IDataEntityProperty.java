// Stand-in for the platform's property interface, written from this project's calls; not the real thing.
package kd.bos.dataentity.metadata;

import java.io.Serializable;

public interface IDataEntityProperty extends Serializable {
    String getName();
}
