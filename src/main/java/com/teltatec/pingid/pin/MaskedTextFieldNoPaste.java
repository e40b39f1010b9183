/*
 * Same masked PIN field, but paste is disabled.
 */
package com.teltatec.pingid.pin;

public class MaskedTextFieldNoPaste extends MaskedTextField {

    @Override
    public void paste() {
        return;
    }

}
