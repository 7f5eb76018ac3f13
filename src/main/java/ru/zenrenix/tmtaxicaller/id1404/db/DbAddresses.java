/*
 * Models address search results as one sortable hierarchy in which streets, points of interest and
 * houses share a type tag, a name, an optional city and coordinates. toString builds the display
 * text, and compareTo orders items by that text, so two items that render the same compare as
 * equal. A house keeps a link to its street and renders and matches as "street, house". A street
 * carries a numeric id and zero coordinates.
 */
package ru.zenrenix.tmtaxicaller.id1404.db;

public class DbAddresses {
    public enum AddressType {
        Street,
        POI,
        House
    }

    /**
     * Base for every search result; subclasses differ only in type tag, parent link and how they
     * render and match text.
     */
    public abstract static class AddressItem implements Comparable<AddressItem> {

        protected AddressType mType;
        protected String mName;
        protected String mCity;
        protected double mLatitude;
        protected double mLongitude;

        protected AddressItem(AddressType type, String name, String city, double latitude, double longitude) {
            mType = type;
            mName = name;
            mCity = city;
            mLatitude = latitude;
            mLongitude = longitude;
        }

        public AddressType getType() {
            return mType;
        }

        public double getLatitude() {
            return mLatitude;
        }

        public double getLongitude() {
            return mLongitude;
        }

        public AddressItem getParent() {
            return null;
        }

        /**
         * True when the item's own name occurs anywhere in test; test must not be null.
         */
        public boolean contained(String test) {
            return test.contains(mName);
        }

        @Override
        public String toString() {
            // Appends the city in brackets only when one is set, e.g. name "Lenina" and city
            // "Omsk" give "Lenina (Omsk)".
            return mCity == null ? mName : String.format("%1$s (%2$s)", mName, mCity);
        }

        @Override
        public int compareTo(AddressItem another) {
            return this.toString().compareTo(another.toString());
        }

        public String getCity() {
            return mCity;
        }

        public String getName() {
            return mName;
        }
    }

    public static class Street extends AddressItem {

        private int mId;

        public Street(int id, String name, String city) {
            // Streets have no position of their own, so both coordinates are fixed at 0.0.
            super(AddressType.Street, name, city, 0.0, 0.0);
            mId = id;
        }

        public int getId() {
            return mId;
        }

        @Override
        public String getCity() {
            return mCity;
        }
    }

    public static class POI extends AddressItem {
        public POI(String name, String city, double latitude, double longitude) {
            super(AddressType.POI, name, city, latitude, longitude);
        }
    }

    public static class House extends AddressItem {

        /**
         * Needed by contained and toString, which dereference it, so a house built with a null
         * parent fails there.
         */
        private Street mParent;

        public House(String name, Street parent, String city, double latitude, double longitude) {
            super(AddressType.House, name, city, latitude, longitude);
            mParent = parent;
        }

        @Override
        public AddressItem getParent() {
            return mParent;
        }

        @Override
        public boolean contained(String test) {
            // Requires the street name and house name joined by a comma and a space, e.g. "Lenina,
            // 5".
            return test.contains(String.format("%1$s, %2$s", mParent.mName, mName));
        }

        @Override
        public String toString() {
            // The city goes after the street name and not at the end, e.g. "Lenina (Omsk), 5".
            return mCity == null ?
                String.format("%1$s, %2$s", mParent.mName, mName) :
                String.format("%1$s (%3$s), %2$s", mParent.mName, mName, mCity);
        }
    }
}
