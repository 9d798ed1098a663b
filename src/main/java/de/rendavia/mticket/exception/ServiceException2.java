/*
 * Checked exception base type with no members; UnavailableException extends it.
 */
package de.rendavia.mticket.exception;

public class ServiceException2 extends Exception
{
}
