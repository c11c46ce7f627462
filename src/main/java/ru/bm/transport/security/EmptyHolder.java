/*
 * Declares a public class with no fields or methods.
 */
package ru.bm.transport.security;

public final class EmptyHolder 
{
}
