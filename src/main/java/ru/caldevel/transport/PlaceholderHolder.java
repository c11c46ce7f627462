/*
 * Final class with no members, so it carries no state or behavior.
 */
package ru.caldevel.transport;

public final class PlaceholderHolder {

}
