package cft.isd.ui.view.api;

/** An attachment as the signature view lists it. */
public interface AttachmentInfo {
    String getName();

    String getLocation();

    void open();

    void save();
}
