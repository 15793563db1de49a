/*
 * Checked exception with only a message; callers must catch or declare it.
 */
package app.util;

public final class AppException extends Exception {

  public AppException( String msg ) {
    super( msg );
  }
}
