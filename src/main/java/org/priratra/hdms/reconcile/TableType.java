/*
 * Integer codes for the table categories kept in TableNode's type field: 0 to 6 name ALL_
 * groupings, 7 to 12 name single tables of each kind.
 */
package org.priratra.hdms.reconcile;

public interface   TableType  {
    final static int ALL_TABLES = 0;
    final static int ALL_SUPPORTING = 1;
    final static int ALL_DELETED = 2;
    final static int ALL_DOMAIN = 3;
    final static int ALL_ENTITY = 4;
    final static int ALL_ENTITY_CHILD = 5;
    final static int ALL_OTHER = 6;
    final static int SUPPORTING = 7;
    final static int DELETED = 8;
    final static int DOMAIN = 9;
    final static int ENTITY = 10;
    final static int ENTITY_CHILD = 11;
    final static int OTHER = 12;
}
