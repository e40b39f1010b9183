package com.teltatec.pingid.pin;

import java.util.Arrays;
import java.util.stream.Collectors;

import javafx.geometry.Pos;
import javafx.scene.control.PasswordField;

public class MaskedTextField extends PasswordField {

    private int maxlength = 6;

    private StringBuilder pin;

    public MaskedTextField() {
        super();
        setAlignment(Pos.CENTER);
    }


    @Override
    public void replaceText(int start, int end, String text) {
        if (validate(text)) {
            if (pin == null) pin = new StringBuilder();
            // An edit reaches the copy when fewer than maxlength digits are stored, or when text
            // is deleted, or when a selection is replaced. For example, with maxlength 6 the copy
            // reaches 48 characters, and a seventh typed digit fails the check.
            if (pin.length() < 8*maxlength || text.equalsIgnoreCase("") || start != end) {
                //a single char typed, or chars deleted
                if (text.length() < 2)
                    pin.replace(8 * start, 8 * end, text.equals("") ? text : PinObfuscator.obfuscate(text));
                else if (pin.length() - (8 * end - 8 * start) + text.length() * 8 <= maxlength * 8)
                    pin.replace(8 * start, 8 * end, Arrays.stream(text.split("")).map(k -> PinObfuscator.obfuscate(k)).collect(Collectors.joining("")));
            }
            if (text.length() > 1) {
                // Builds one '*' per typed character so the field shows none of the digits.
                String mask = new String(new char[text.length()]).replace("\0", "*");
                super.replaceText(start, end, mask);
            } else super.replaceText(start, end, text.equals("") ? text : "*");
        }
    }


    @Override
    public void replaceSelection(String text) {
        if (validate(text)) {
            super.replaceSelection(text);
        }
    }

    /**
     * pin is null until the first accepted edit and after clearPin, so there is nothing to return
     * then.
     */
    public String getPin() {
        return this.pin.toString();
    }

    public void clearPin(){
        this.pin = null;
    }

    /**
     * The empty string matches, which lets deletions through.
     */
    private boolean validate(String text) {
        return text.matches("[0-9]*");
    }

    public void setMaxlength(int maxlength) {
        this.maxlength = maxlength;
    }

    public int getMaxLength(){
        return maxlength;
    }
}
