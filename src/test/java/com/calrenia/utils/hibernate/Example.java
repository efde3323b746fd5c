package com.calrenia.utils.hibernate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * The README's example: Example folder name... puts the database inside the folder, standing for
 * the web application's root, saves one Item a name in one transaction and lists every stored Item.
 */
public class Example {
    public static void main(String[] args) {
        Map map = new HashMap();
        map.put(HibernateUtil.WEBAPP_ROOT, Matcher.quoteReplacement(args[0]));
        HibernateUtil.init(map);
        HibernateUtil.beginTransaction();
        for (int i = 1; i < args.length; i++) {
            HibernateUtil.save(new Item(args[i]));
        }
        HibernateUtil.commit();
        Iterator items = HibernateUtil.createQuery("from Item order by id").list().iterator();
        while (items.hasNext()) {
            Item item = (Item) items.next();
            System.out.println(item.getId() + " " + item.getName());
        }
        HibernateUtil.closeSession();
    }
}
