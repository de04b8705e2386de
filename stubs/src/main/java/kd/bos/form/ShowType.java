// Stand-in for the platform's ShowType, written from this project's calls; not the real thing.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, InContainer, InCurrentForm, NonModal, Floating
}
