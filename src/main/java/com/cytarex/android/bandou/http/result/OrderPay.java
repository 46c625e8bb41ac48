/*
 * Carries the fields needed to start an app payment, filled from a server result, with a readable
 * toString for logging.
 */
package com.cytarex.android.bandou.http.result;

/**
 * 订单支付信息
 */
public class OrderPay {

    public String partnerid;
    public String prepayid;
    public String noncestr;
    public String timestamp;
    public String sign;
    /**
     * Named with an underscore because package is a Java keyword; preset to the fixed value shown.
     */
    public String _package = "Sign=WXPay";
    public int isFree = 1;

    @Override
    public String toString() {
        return "OrderPay{" +
                "partnerId='" + partnerid + '\'' +
                ", prepayId='" + prepayid + '\'' +
                ", nonceStr='" + noncestr + '\'' +
                ", timeStamp='" + timestamp + '\'' +
                ", sign='" + sign + '\'' +
                ", _package='" + _package + '\'' +
                ", isFree=" + isFree +
                '}';
    }
}
