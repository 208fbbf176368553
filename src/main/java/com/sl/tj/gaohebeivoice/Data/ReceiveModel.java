/*
 * Returned as myModel by NewSendData and kept by a reply row; the adapter splits
 * immunizationFilePhoto on commas to make photo tiles.
 */
package com.sl.tj.gaohebeivoice.Data;

/**
 * The form of the local flow: the signature's URL and the photos' URLs joined with ",".
 */
public class ReceiveModel {
    public String farmerSign;
    public String immunizationFilePhoto;

    public String getFarmerSign() {
        return farmerSign;
    }

    public String getImmunizationFilePhoto() {
        return immunizationFilePhoto;
    }

}
