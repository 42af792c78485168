package cn.waps;

/** Stand-in for the offers SDK's listener of the offers wall. */
public interface AppListener {
    void onOffersClose();
}
