/*
 * Final checked exception with no members, catchable as ServiceException2.
 */
package de.rendavia.mticket.exception;

public final class UnavailableException extends ServiceException2
{
}
