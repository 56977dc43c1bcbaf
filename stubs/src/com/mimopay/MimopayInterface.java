/*
 * Stand-in for the Mimopay payment SDK's MimopayInterface: how a payment's answer comes back.
 */
package com.mimopay;

import java.util.ArrayList;

public interface MimopayInterface {
    void onReturn(String status, ArrayList<String> params);
}
