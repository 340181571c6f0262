/*
 * Mirrors the outlets JSON as a list of area names plus one entry per outlet, with contact
 * details, an integer recharge value and the area it belongs to. Nothing in these classes sets the
 * fields; they have only getters.
 */
package com.syrifen.businesses.json;

import java.util.List;

/**
 * The outlets list (store.json): the areas and one entry per outlet.
 */
public class SellerList {
    private List<String> area;
    private List<ListBean> list;

    public List<String> getArea() {
        return area;
    }

    public List<ListBean> getList() {
        return list;
    }

    public static class ListBean {
        private String name;
        private String address;
        private String info;
        private String tel;
        /**
         * An int, so an entry without this value reads as 0.
         */
        private int recharge;
        private String area;
        private String iconUrl;

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }

        public String getInfo() {
            return info;
        }

        public String getTel() {
            return tel;
        }

        public int getRecharge() {
            return recharge;
        }

        public String getArea() {
            return area;
        }

        public String getIconUrl() {
            return iconUrl;
        }
    }
}
