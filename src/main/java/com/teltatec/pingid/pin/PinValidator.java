/*
 * Checks a candidate PIN against three rules: enough distinct digits, not a run where each digit
 * is one higher than the last, and not a run where each is one lower; matchesRequirements combines
 * them. Strings longer than six characters get their length and digits from InMemoryKeySingleton,
 * and shorter ones are parsed directly.
 */
package com.teltatec.pingid.pin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class PinValidator {

    private final Pattern sixDigitsPattern = Pattern.compile("\\d{6}");
    private final Pattern fourDigitsPattern = Pattern.compile("\\d{4}");

    public boolean matchesDuplicateDigitsRequirement(String enteredPin) {

        Map<Integer, Object> digits = new HashMap<>();
    	int pinLength;
    	int[] pinArr;
        if(enteredPin.length() > 6) {
        	pinLength = InMemoryKeySingleton.INSTANCE.pinLenth(enteredPin);
        	pinArr = InMemoryKeySingleton.INSTANCE.clarifyPinToIntArr(enteredPin);
        }
        else {
        	pinLength =  enteredPin.length();
        	// Each character is parsed on its own, so a non-digit makes Integer.valueOf throw
        	// NumberFormatException, which is not caught here.
        	pinArr = Arrays.stream(enteredPin.split(""))
        			.mapToInt(Integer::valueOf)
        			.toArray();
        }      
        for(int digit : pinArr) {
            if(!digits.containsKey(digit)) {
                digits.put(digit, null);
            }
        }
        // The PIN needs more distinct digits than half its length: "112233" has 3 distinct and 3 >
        // 3 fails, while "123345" has 5 and passes.
        boolean res =  digits.size() > (pinLength / 2);
        digits = null;
        pinArr = null;
        pinLength = 0;
        System.gc();        
        return res;
    }

	public boolean increasingPattern(String enteredPin) {
		int pinLength;
		int pinVal;
		try {

			if (enteredPin.length() > 6) {
				pinLength = InMemoryKeySingleton.INSTANCE.pinLenth(enteredPin);
				pinVal = InMemoryKeySingleton.INSTANCE.clarifyPinToInt(enteredPin);
			} else {
				pinLength = enteredPin.length();
				pinVal = Integer.valueOf(enteredPin);
			}

			// Walks from the last digit leftward and requires each left neighbour to be one less:
			// 1234 gives 3-4, 2-3 and 1-2, all -1, so the result is true. A leading zero survives
			// parsing, since 0123 becomes 123 and the final step compares 0 with 1.
			for (int i = 0; i < pinLength - 1; i++) {
				int lastDig = pinVal % 10;
				pinVal = pinVal / 10;
				if ((pinVal % 10) - lastDig != -1) {
					pinVal = 0;
					System.gc();
					return false;
				}
			}
		} catch (NumberFormatException e) {
			return false;
		}
		pinVal = 0;
		System.gc();
		return true;
	}

	public boolean decreasingPattern(String enteredPin) {
		int pinLength;
		int pinVal;
		try {
			if (enteredPin.length() > 6) {
				pinLength = InMemoryKeySingleton.INSTANCE.pinLenth(enteredPin);
				pinVal = InMemoryKeySingleton.INSTANCE.clarifyPinToInt(enteredPin);
			} else {
				pinLength = enteredPin.length();
				pinVal = Integer.valueOf(enteredPin);
			}

			for (int i = 0; i < pinLength - 1; i++) {
				int lastDig = pinVal % 10;
				pinVal = pinVal / 10;

				// pinVal % 10 is now the 2nd digit from the end
				if ((pinVal % 10) - lastDig != 1) {
					pinVal = 0;
					System.gc();
					return false;
				}
			}
		} catch (NumberFormatException e) {
			return false;
		}
		pinVal = 0;
		System.gc();
		return true;
	}
    
    public boolean matchesRequirements(String enteredPincode) {
        return matchesDuplicateDigitsRequirement(enteredPincode) && !increasingPattern(enteredPincode) && !decreasingPattern(enteredPincode) ;
    }
}
