/*
 * Holds one outlet's details as a database row. Callers fill it through setters, one per field,
 * and SugarRecord stores it. There are no getters in this class.
 */
package com.syrifen.businesses.table;

import com.orm.SugarRecord;
import com.orm.dsl.Unique;

/**
 * Local copy of one outlet of store.json. SugarRecord.update keys a row on its unique name, so
 * each outlet is one row.
 */
public class Seller extends SugarRecord {
    @Unique
    private String name;
    private String address;
    private String info;
    private String tel;
    /**
     * An int like the matching field of SellerList.ListBean, so an unset value is stored as 0.
     */
    private int recharge;
    private String area;
    private String iconUrl;

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public void setRecharge(int recharge) {
        this.recharge = recharge;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
