/*
 * Generic response envelope whose public fields are assigned directly, with no accessors.
 * Serializing it also needs whatever objects T holds to be serializable.
 */
package com.bradetra.anjia.model;

import java.io.Serializable;
import java.util.List;

public class DataSourceModel<T> implements Serializable {
    public int status;
    public String code;
    public T temp;
    public T temp1;
    public int id;
    public String name;
    public List<T> list;
    public List<T> list1;
    public List<T> list2;
    public List<T> list3;
    public String info;
    public String message;
    public String json;
    public String pageNow;
    public String pageCount;

}
