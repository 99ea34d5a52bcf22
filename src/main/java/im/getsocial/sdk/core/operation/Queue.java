package im.getsocial.sdk.core.operation;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import im.getsocial.airx.Subscription;
import im.getsocial.airx.functions.Action1;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.wamp.ConnectionState;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.observers.EntityChangedObserver;
import im.getsocial.sdk.core.resource.Resource;
import im.getsocial.sdk.core.resource.SerialisingException;
import im.getsocial.sdk.core.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * SQLite store of serialised operations keyed by operation type. All rows are deleted on logout
 * and whenever the WAMP connection opens.
 */
public class Queue {

  private static final String LOG_TAG = "Queue";
  private static final String DATABASE_NAME = "GetSocialQueue";
  /**
   * Raising this deletes and recreates the database on the next start, and all queued rows are
   * lost.
   */
  private static final int DATABASE_VERSION = 14;
  private static volatile Queue singleton;

  SQLiteDatabase sqliteDatabase;

  private Subscription connectionListeningSubscription;

  private Queue(Context context) {

    Log.i(LOG_TAG, "Initializing queue");

    /* Open database or create it if it doesn't exist */
    File databaseFile = context.getDatabasePath(DATABASE_NAME);
    // Creates the databases directory so the file can be opened or created in it.
    databaseFile.getParentFile().mkdirs();
    if (!databaseFile.exists()) {

      /* Create from scratch */
      createDatabase(databaseFile);

    } else {

      /* Open existing one */
      sqliteDatabase = SQLiteDatabase.openDatabase(databaseFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);

      /* And handle the update if needed */
      int version = sqliteDatabase.getVersion();
      // Only an older stored version triggers recreation. A newer one is opened as is.
      if (version < DATABASE_VERSION) {
        updateDatabase(databaseFile, version, DATABASE_VERSION);
      }
    }

    subscribeToWampConnectivityChanges();

    Session.addEntityChangedObserver(new EntityChangedObserver(false) {
      @Override
      protected void onEntityChanged(Session.Entity.Type type, Resource oldUser, Resource newUser) {
        // Logout deletes every row regardless of operation type.
        if (type == Session.Entity.Type.USER) {
          if (newUser == null) {
            Log.v(LOG_TAG, "Cleaning up since user logged out.");
            sqliteDatabase.execSQL("DELETE FROM queue");
          }
        }
      }
    });
  }

  private void createDatabase(File databaseFile) {

    Log.i(LOG_TAG, "Creating \"%s\" database, version %s.", DATABASE_NAME, DATABASE_VERSION);

    sqliteDatabase = SQLiteDatabase.openDatabase(databaseFile.getPath(), null, SQLiteDatabase.CREATE_IF_NECESSARY);

    // The operation type is stored as an integer and the serialised operation as text.
    sqliteDatabase.execSQL("CREATE TABLE `queue` ( `operation` INTEGER, `data` TEXT )");

    sqliteDatabase.setVersion(DATABASE_VERSION);
  }

  /**
   * Returns null until getInstance(Context) has created the queue.
   */
  public static Queue getInstance() {
    if (singleton != null) {
      return singleton;
    }
    synchronized (Queue.class) {
      return singleton;
    }
  }

  /**
   * The first context creates the queue. Later contexts are ignored.
   */
  public static Queue getInstance(Context context) {

    if (singleton == null) {
      synchronized (Queue.class) {
        if (singleton == null) {
          singleton = new Queue(context);
        }
      }
    }

    return singleton;
  }

  private void subscribeToWampConnectivityChanges() {
    // we need to listen for connection of this exactly GSWAMPClient
    connectionListeningSubscription = GSWAMPClient.getInstance()
      .getConnectionState()
      .subscribe(new Action1<ConnectionState>() {
        @Override
        public void call(ConnectionState state) {
          // Every transition to eOpen calls flush, which blocks the emitting thread until all rows
          // are deleted.
          if (state == ConnectionState.eOpen) {
            flush();
          }
        }
      });
  }

  private void updateDatabase(File databaseFile, int oldVersion, int newVersion) {

    Log.i(LOG_TAG, "Updating \"%s\" database, oldVersion: %d, newVersion: %d.", DATABASE_NAME, oldVersion, newVersion);

    /* Drop the old database; all queued data is lost on update. */
    sqliteDatabase.close();
    databaseFile.delete();

    /* And recreate */
    createDatabase(databaseFile);
  }

  /**
   * Deletes all queued rows on a worker thread while the caller waits. An interrupt is rethrown as
   * a RuntimeException.
   */
  public void flush() {

    final AtomicBoolean finished = new AtomicBoolean();

    new Thread() {
      @Override
      public void run() {
        sqliteDatabase.execSQL("DELETE FROM queue");

        synchronized (finished) {
          finished.set(true);
          finished.notify();
        }
      }
    }.start();

    synchronized (finished) {
      // Checking finished before waiting means a delete that completed early does not leave the
      // caller waiting forever.
      if (!finished.get()) {
        try {
          finished.wait();
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
      }
    }
  }

  /**
   * The caller must close the returned cursor.
   */
  public synchronized Cursor query(int operation) {
    return sqliteDatabase.rawQuery("SELECT `data` FROM `queue` WHERE `operation` = ?", new String[]{Integer.toString(operation)});
  }

  public synchronized void queue(QueueableOperation operation) {
    try {
      String sql = "INSERT INTO `queue` (`operation`, `data`) VALUES (?, ?)";
      // The type is bound as text. The INTEGER column affinity stores it as a number, for example
      // "3" becomes 3.
      String[] args = new String[]{Integer.toString(operation.getOperationType()), operation.serialize()};

      Log.v(LOG_TAG, "INSERT INTO `queue` (`operation`, `data`) VALUES (" + Arrays.toString(args) + ")");
      sqliteDatabase.execSQL(sql, args);
    } catch (SerialisingException e) {
      Log.e(e, e.getMessage());
    }
  }
}
