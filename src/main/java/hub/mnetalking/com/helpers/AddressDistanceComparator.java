/*
 * Orders Address objects by their distance field, ascending, so a sort puts the nearest first.
 */
package hub.mnetalking.com.helpers;

import hub.mnetalking.com.models.Address;

import java.util.Comparator;

public class AddressDistanceComparator implements Comparator<Address> {
    @Override
    public int compare(Address a, Address b) {
        return a.distance > b.distance ? 1 : a.distance < b.distance ? -1 : 0;
    }
}
