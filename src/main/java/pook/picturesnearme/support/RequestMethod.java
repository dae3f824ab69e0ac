/*
 * Enumerates the two request methods, GET and POST.
 */
package pook.picturesnearme.support;

public enum RequestMethod
{
	GET,
	POST
}
