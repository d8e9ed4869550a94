/*
 * Eagerly created singleton whose getComponent returns null for any criteria, so callers get no
 * rule editor component.
 */
package org.priratra.hdms.exchange;

import java.awt.Component;

public class ImportRuleGuiFactory {

    private static ImportRuleGuiFactory _singleton = new ImportRuleGuiFactory();

    private ImportRuleGuiFactory() {
    }

    public static ImportRuleGuiFactory getInstance() {
        return _singleton;
    }

    public Component getComponent(Object sourceCriteria) {
        return null;
    }
}
