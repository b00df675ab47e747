/*
 * Plain holder of one server entry's fields, with no behaviour.
 */
package com.talrivio.model;

public class Server {
    public String ip;
    public String bundleName;
    public String ipName;
    public String note;
    public String typeTxt;
    public String priority;
    public int type;
    public String config;
}
