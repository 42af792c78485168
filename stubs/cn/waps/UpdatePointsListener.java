package cn.waps;

/** Stand-in for the offers SDK's listener of the points balance. */
public interface UpdatePointsListener {
    void getUpdatePoints(String currencyName, int pointTotal);

    void getUpdatePointsFailed(String error);
}
