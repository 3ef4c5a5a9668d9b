/*
 * Gson reads the pay status answer into status; a missing field leaves it 0, the unpaid value.
 */
package net.velrinix.scenemapfree.model;

public class PayStatusResp {
    // 0：未支付
    public int status;
}
