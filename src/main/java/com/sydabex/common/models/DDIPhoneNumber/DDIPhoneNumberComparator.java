/*
 * Orders DDI phone numbers so that types sort in reverse case-insensitive order, and numbers whose
 * types match exactly sort by country, ignoring case.
 */
package com.sydabex.common.models.DDIPhoneNumber;

import java.util.Comparator;

public class DDIPhoneNumberComparator implements Comparator<DDIPhoneNumber> {

    public static final DDIPhoneNumberComparator COMPARATOR = new DDIPhoneNumberComparator();

    private DDIPhoneNumberComparator() {
    }

    @Override
    public int compare(DDIPhoneNumber left, DDIPhoneNumber right) {

        // Type equality here is case-sensitive: types differing only in case skip this branch, and
        // then compareToIgnoreCase returns 0, so they compare equal.
        if (left.getType().equals(right.getType())) {
            return left.getCountry().compareToIgnoreCase(right.getCountry());
        }
        else {
            return left.getType().compareToIgnoreCase(right.getType()) * -1;
        }
    }
}
