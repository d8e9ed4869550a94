/*
 * Declares an empty package-private class with no fields or methods.
 */
package org.priratra.hdms.reconcile.field;

class DateEditor$1 {}
