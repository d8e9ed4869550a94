/*
 * Empty package-level class with no members or behaviour.
 */
package org.priratra.hdms.reconcile.field;

class IntEditor$1 {
}
