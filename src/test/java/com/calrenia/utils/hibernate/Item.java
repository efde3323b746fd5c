package com.calrenia.utils.hibernate;

/**
 * The mapped class of the tests and the example: an id and a name.
 */
public class Item {
    private Long id;
    private String name;

    public Item() {
    }
    public Item(String name) {
        this.name = name;
    }
    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
}
