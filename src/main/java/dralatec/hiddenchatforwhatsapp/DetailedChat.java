/*
 * Declares an empty class with no fields or methods.
 */
package dralatec.hiddenchatforwhatsapp;

public class DetailedChat
{
}
