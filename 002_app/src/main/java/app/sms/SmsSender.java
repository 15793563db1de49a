package app.sms;

import app.action.Action;
import app.action.ActionHandler;
import app.action.Expression;
import app.util.Log;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements ActionHandler, Runnable {
  private String address, text;
  private boolean sendFailed = false;
  /**
   * Optional actions run after a send succeeds or fails; null means no notification.
   */
  private Action sentListener = null, failedListener = null;
  private String status = null;

  public SmsSender( String a, String t ) {
    address = a;
    text = t;
  }

  public SmsSender() {
    // Action type 2 carries "address.text"
    Action.registerHandler( Action.SMS, this );
    address = null;
    text = null;
  }

  public final void setSentListener( Action a ) {
    sentListener = a;
  }

  public final void setFailedListener( Action a ) {
    failedListener = a;
  }

  public final boolean perform( int type, String target ) {
    String t = Expression.expandVariable( target );

    if ( type == Action.SMS ) {
      // Splits at the first dot, so "123.hi.there" gives address "123" and text "hi.there"; any
      // other type keeps the address and text from the previous send.
      address = t.substring( 0, t.indexOf( "." ) );
      text = t.substring( t.indexOf( "." ) + 1 );
    }

    return sendSms( address, text );
  }

  private boolean sendSms( String a, String t ) {
    MessageConnection smsConnection = null;

    address = a;
    text = t;

    String connectionString = "sms://" + address;

    try {
      try {
        smsConnection = ( MessageConnection ) Connector.open( connectionString );

        TextMessage txtmessage = ( TextMessage ) smsConnection.newMessage( MessageConnection.TEXT_MESSAGE );
        txtmessage.setAddress( connectionString );

        txtmessage.setPayloadText( text );

        // Send the message
        smsConnection.send( txtmessage );

        // Cleared on success so that an earlier failure does not make this send report false.
        sendFailed = false;

        if ( sentListener != null ) {
          sentListener.execute(); // raise sent OK event
        }

      } // On exception, log and raise the failure event
      catch ( Exception e ) {
        Log.log( "SMS send failed:  " + connectionString + "/" + text, 2 );
        sendFailed = true;

        if ( failedListener != null ) {
          failedListener.execute();
        }
      }
    } catch ( Throwable th ) {
      // Anything else is ignored; the connection is still closed
    }

    finally {
      try {
        // Still null when Connector.open threw, leaving nothing to close.
        if ( smsConnection != null ) {
          smsConnection.close();
        }
      } catch ( IOException ioe ) {
        Log.logException( "Failed SMS connection close", ioe );
      }
    }

    if ( !sendFailed ) {
      return true;
    } else {
      return false;
    }
  }

  public final void run() {
    // Nothing is sent until an address is set by the two-argument constructor or an earlier
    // perform.
    if ( address == null ) {
      return;
    }

    sendSms( address, text );
  }
}
