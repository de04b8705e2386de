// Stand-in for the HR import framework's HRImportPlugin, written from this project's calls; not the real thing.
package kd.hr.impt.common.plugin;

/** The hooks an import runs on its plugin, in this order: refs queried, validators set up, rows submitted. */
public interface HRImportPlugin {
    default void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
    }

    default void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
    }

    default void beforeInitValidator(BeforeInitValidatorEventArgs args) {
    }

    default void beforeCallOperation(BeforeCallOperationEventArgs args) {
    }
}
