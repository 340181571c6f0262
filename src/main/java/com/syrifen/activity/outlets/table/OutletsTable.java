/*
 * Holds one outlet per row with getters only. OutletsActivity replaces the whole table by saving
 * the objects it deserializes from the outlets JSON, and reads the names back sorted.
 */
package com.syrifen.activity.outlets.table;

import com.orm.SugarRecord;

/**
 * Local table of outlets, looked up by name for the outlet detail page.
 */
public class OutletsTable extends SugarRecord {
    private String name;
    private String address;
    private String tel;
    private String workTime;
    private String info;
    private String logoUrl;

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getTel() {
        return tel;
    }

    public String getWorkTime() {
        return workTime;
    }

    public String getInfo() {
        return info;
    }

    public String getLogoUrl() {
        return logoUrl;
    }
}
