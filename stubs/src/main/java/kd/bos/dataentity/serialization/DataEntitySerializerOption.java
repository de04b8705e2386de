// Stand-in for the platform's DataEntitySerializerOption, written from this project's calls; not the real thing.
package kd.bos.dataentity.serialization;

/** How records are serialized; the stand-in serializes them whole. */
public class DataEntitySerializerOption {
    private boolean includeComplexProperty;

    public void setIncludeComplexProperty(boolean includeComplexProperty) {
        this.includeComplexProperty = includeComplexProperty;
    }
}
