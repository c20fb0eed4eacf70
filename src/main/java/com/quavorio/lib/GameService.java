/*
 * Connects the game to Google Play Games for sign-in, achievements and cloud saves kept in six
 * fixed slots. Sign-in can succeed silently in onStart. Otherwise it goes through signIn, whose
 * result arrives in onActivityResult while the caller polls signInDone. Both paths set the account
 * and the snapshots client together, and every save and load entry point checks them first. Saving
 * copies bytes into a slot's cache and uploads them on a worker thread that waitForUpload joins;
 * waitForDownload fills a slot's cache on a worker thread with a timeout, and load then copies it
 * out.
 */
package com.quavorio.lib;

import android.content.Intent;
import android.util.Log;

import com.quavorio.fs16.FS16Activity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.SnapshotsClient.DataOrConflict;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GameService
{
  private static final String TAG = "GameService";
  /**
   * Request code handed to startActivityForResult by signIn; onActivityResult uses it to recognise
   * the sign-in result.
   */
  private static final int RC_SIGN_IN = 9001;
  private static final int RC_ACHIEVEMENT_UI = 5001;
  private FS16Activity m_activity = null;
  private GoogleSignInClient m_signInClient = null;
  private GoogleSignInAccount m_signInAccount = null;
  /**
   * Set by signIn and cleared when onActivityResult gets the sign-in result; signInDone reports no
   * outcome while it is true.
   */
  private boolean m_signingInProgress = false;
  private SnapshotsClient m_snapshotsClient = null;
  /**
   * Local cache of each slot's bytes, looked up by file name; the same names are used as the
   * snapshot names in the cloud.
   */
  private SaveData m_saveFiles[] = new SaveData[6];
  private Thread m_activeUpload = null;
  private Thread m_activeDownload = null;
  /**
   * Written by worker threads and read by the calling thread after a join, which is why these
   * flags are volatile.
   */
  private volatile boolean m_activeUploadResponse = false;
  private volatile boolean m_activeDownloadResponse = false;
  private volatile boolean m_activeDownloadFileNotFound = false;
  
  private class SaveData
  {
    public String m_name;
    public byte[] m_content;
    
    public SaveData(String name)
    {
      m_name = name;
      m_content = new byte[0];
    }
  };
  
  public GameService(FS16Activity activity)
  {
    m_activity = activity;    
    // Default games sign-in plus the Drive app-folder scope, which snapshot saves need.
    GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
      .requestEmail()
      .requestScopes(Drive.SCOPE_APPFOLDER)
      .build();
    m_signInClient = GoogleSignIn.getClient(m_activity, signInOptions);
    // Every slot starts with an empty array, so load reports length 0 for a slot that was never
    // saved or downloaded.
    m_saveFiles[0] = new SaveData("master01.dat");
    m_saveFiles[1] = new SaveData("master02.dat");
    m_saveFiles[2] = new SaveData("master03.dat");
    m_saveFiles[3] = new SaveData("save01.dat");
    m_saveFiles[4] = new SaveData("save02.dat");
    m_saveFiles[5] = new SaveData("save03.dat");
    m_signInClient = GoogleSignIn.getClient(m_activity, signInOptions);
  }
  
  public void onStart()
  {
    Task<GoogleSignInAccount> task = m_signInClient.silentSignIn();    
    // Only a task that has already completed successfully counts here; a task in any other state
    // leaves the service signed out.
    if(task.isSuccessful())
    {
      // the user's been already signed in, take the reference to the GoogleSignInAccount
      m_signInAccount = task.getResult();
      m_snapshotsClient = Games.getSnapshotsClient(m_activity, m_signInAccount);
    }
    else
    {      
      m_signInAccount = null;
      m_snapshotsClient = null;
    }  
  }
  
  public void onStop()
  {
    
  }
  
  public void onPause()
  {
    
  }
  
  public void onResume()
  {
    
  }
  
  public void onDestroy()
  {
    
  }
  
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if(requestCode == RC_SIGN_IN)
    {
      Log.v(TAG, "onActivityResult(): sign-in result " + resultCode + " received");
      // Cleared before the result is examined, so signInDone stops waiting whether sign-in
      // succeeded, failed or was cancelled.
      m_signingInProgress = false;
      Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
      if(task.isSuccessful())
      {
        // the user's been already signed in, take the reference to the GoogleSignInAccount
        m_signInAccount = task.getResult();
        m_snapshotsClient = Games.getSnapshotsClient(m_activity, m_signInAccount);
      }
      else
      {      
        m_signInAccount = null;
        m_snapshotsClient = null;
      }  
    }
  }
  
  private SaveData getSave(String name)
  {
    // Linear search over the six slots; an unknown name yields null, which every caller checks.
    for(SaveData save : m_saveFiles)
    {
      if(save.m_name.equals(name))
      {
        return save;
      }
    }
    return null;
  }
  
  public boolean isSignedIn()
  {
    return (m_signInAccount != null);
  }
  
  public void signIn()
  {
    Intent signInIntent = m_signInClient.getSignInIntent();
    m_activity.startActivityForResult(signInIntent, RC_SIGN_IN);
    m_signingInProgress = true;
  }
  
  /**
   * result is an out-parameter with at least one element. While the sign-in activity is pending
   * this returns false; afterwards it returns true and result[0] says whether the user is signed
   * in, so a cancelled sign-in gives true with result[0] false.
   */
  public boolean signInDone(boolean result[])
  {
    result[0] = false;
    if(m_signingInProgress)
    {
      return false;
    }
    Log.v(TAG, "signInDone(): done, isSignedIn=" + isSignedIn());
    result[0] = isSignedIn();
    return true;
  }
  
  public void signOut()
  {
    // The state is cleared in a completion listener whether sign-out succeeded or failed, so
    // isSignedIn stays true until the task finishes.
    m_signInClient.signOut().addOnCompleteListener(m_activity, new OnCompleteListener<Void>()
    {
      @Override
      public void onComplete(Task<Void> task)
      {
        m_signInAccount = null;
        m_snapshotsClient = null;
      }
    });
  }
  
  /**
   * true means the unlock request was handed to the achievements client, not that it has been
   * applied; false is returned only when signed out.
   */
  public boolean unlock(String name)
  {
    if(!isSignedIn())
    {
      return false;
    }
    AchievementsClient achievesClient = Games.getAchievementsClient(m_activity, m_signInAccount);
    achievesClient.unlock(name);
    return true;
  }
  
  /**
   * When signed out this starts sign-in and returns false, so the caller can retry after
   * signInDone. true only means the achievements intent was requested; a later failure is just
   * logged.
   */
  public boolean showAchievements()
  {
    if(!isSignedIn())
    {
      signIn();
      return false;
    }
    AchievementsClient achievesClient = Games.getAchievementsClient(m_activity, m_signInAccount);    
    achievesClient.getAchievementsIntent()
      .addOnSuccessListener(new OnSuccessListener<Intent>()
    {
      @Override
      public void onSuccess(Intent intent)
      {
        m_activity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
      }
    }).addOnFailureListener(new OnFailureListener()
    {
      @Override
      public void onFailure(Exception e)
      {
        Log.e(TAG, "failed! " + e.getMessage());
      }
    });
    return true;
  }
  
  /**
   * Runs on the thread started by save, since Tasks.await blocks and throws on the main thread.
   * Open is called with create set to true, so a missing snapshot is created, and conflicts are
   * settled by keeping the version with the longest playtime.
   */
  private void upload(SaveData save)
  {
    final Task<DataOrConflict<Snapshot>> openTask = m_snapshotsClient.open(save.m_name, true, SnapshotsClient.RESOLUTION_POLICY_LONGEST_PLAYTIME);
    Snapshot snapshot;
    try
    {
      Tasks.await(openTask);
      snapshot = openTask.getResult().getData();      
    }
    catch(Exception e)
    {
      Log.e(TAG, "Error while opening Snapshot.", e);
      m_activeUploadResponse = false;
      return;
    }
    
    byte[] data = save.m_content;
    snapshot.getSnapshotContents().writeBytes(data);
    
    // An empty change commits the new bytes without touching description, played time or cover
    // image.
    SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder().build();
    final Task<SnapshotMetadata> commitTask = m_snapshotsClient.commitAndClose(snapshot, metadataChange);
    
    try
    {
      Tasks.await(commitTask);
      m_activeUploadResponse = commitTask.isSuccessful();
    }
    catch(Exception e)
    {      
      Log.e(TAG, "Error while opening Snapshot.", e);
      m_activeUploadResponse = false;
    }
  }
  
  /**
   * Only the first datalength bytes of data are copied, e.g. datalength 4 with a 16-byte buffer
   * stores data[0..3], so the caller may reuse the buffer on return. true means the upload was
   * started, not that it finished.
   */
  public boolean save(final byte[] data, int datalength, String name)
  {
    if(!isSignedIn() || (m_snapshotsClient == null))
    {
      Log.v(TAG, "save(): not signed in!");
      return false;
    }
    
    final SaveData save = getSave(name);
    if(save == null)
    {
      Log.e(TAG, "save(): save slot not found!");
      return false;
    }
      
    if(datalength == 0)
    {
      save.m_content = new byte[0];
    }
    else
    {
      save.m_content = new byte[datalength];
      System.arraycopy(data, 0, save.m_content, 0, datalength);
    }
    // Each call replaces the previous thread; waitForUpload only joins the latest one, which starts
    // with no result left over from the last upload.
    m_activeUploadResponse = false;
    m_activeUpload = new Thread(new Runnable()
    {
      public void run()
      {
        GameService.this.upload(save);
      }
    });
    m_activeUpload.start();
    return true;
  }
  
  public boolean waitForUpload(String name, int miliseconds)
  {
    if(!isSignedIn() || (m_snapshotsClient == null))
    {
      Log.v(TAG, "waitForUpload(): not signed in!");
      return false;
    }
    // With no upload started yet there is nothing to wait for, so this reports success.
    if(m_activeUpload == null)
    {
      return true;
    }    
    try
    {
      // If the join times out, the flag still holds the false set by save, so a slow upload
      // reports false while it keeps running; a value of 0 waits with no limit, as Thread.join
      // defines.
      m_activeUpload.join(miliseconds);
    }
    catch(Exception e)
    {
      Log.e(TAG, "Error while opening Snapshot.", e);
      return false;
    }
    return m_activeUploadResponse;
  }
  
  private void download(SaveData saveSlot)
  {
    // With create set to true, a slot absent from the cloud comes back as a new empty snapshot,
    // which the length check below reports as file not found.
    final Task<DataOrConflict<Snapshot>> openTask = m_snapshotsClient.open(saveSlot.m_name, true, SnapshotsClient.RESOLUTION_POLICY_LONGEST_PLAYTIME);
    try
    {
      Tasks.await(openTask);
      if(openTask.isSuccessful())
      {      
        // now read the data        
        Snapshot snapshotRetrieved = openTask.getResult().getData();
        // The cached bytes are replaced even when the snapshot is empty; discardAndClose then
        // releases it without writing anything back.
        saveSlot.m_content = snapshotRetrieved.getSnapshotContents().readFully();
        m_snapshotsClient.discardAndClose(snapshotRetrieved);
      }
      else
      {
        m_activeDownloadResponse = false;
        return;
      }
    }
    catch(Exception e)
    {
      Log.e(TAG, "Error while opening Snapshot.", e);      
      m_activeDownloadResponse = false;
      return;
    }

    if((saveSlot.m_content == null) || (saveSlot.m_content.length == 0))
    {
      m_activeDownloadFileNotFound = true;
      m_activeDownloadResponse = false;
    }
    else
    {
      m_activeDownloadResponse = true;
    }
  }
  
  /**
   * Starts a download and blocks for up to miliseconds. On timeout both flags still hold the false
   * values set below, so it returns false with fileNotFound[0] false; a finished download of an
   * absent slot returns false with fileNotFound[0] true.
   */
  public boolean waitForDownload(String name, int miliseconds, boolean fileNotFound[])
  {
    if(!isSignedIn() || (m_snapshotsClient == null))
    {
      Log.v(TAG, "waitForDownload(): not signed in!");
      return false;
    }
    
    final SaveData saveSlot = getSave(name);
    if(saveSlot == null)
    {
      Log.e(TAG, "waitForDownload(): save slot not found!");
      return false;
    }      
    
    // a new download starts with no result and no "not found" left over from the last one
    m_activeDownloadResponse = false;
    m_activeDownloadFileNotFound = false;
    try
    {
      m_activeDownload = new Thread(new Runnable()
      {
        public void run()
        {
          GameService.this.download(saveSlot);
        }
      });
      m_activeDownload.start();
      m_activeDownload.join(miliseconds);
      fileNotFound[0] = m_activeDownloadFileNotFound;
      return m_activeDownloadResponse;
    }
    catch(Exception e)
    {
      Log.e(TAG, "Error while opening Snapshot.", e);
      return false;
    }    
  }
  
  /**
   * Reads only the local cache, so it returns whatever the last save or download left in the slot.
   * data must be at least as long as the cached bytes or arraycopy throws; data_length[0] gets the
   * byte count, 0 for an empty slot.
   */
  public boolean load(byte data[], int data_length[], String name)
  {
    if(!isSignedIn() || (m_snapshotsClient == null))
    {
      Log.v(TAG, "load(): not signed in!");
      return false;
    }
    final SaveData saveSlot = getSave(name);
    if(saveSlot == null)
    {
      Log.e(TAG, "waitForDownload(): save slot not found!");
      return false;
    }
    
    if((saveSlot.m_content == null) || (saveSlot.m_content.length == 0))
    {
      data_length[0] = 0;
    }
    else
    {
      System.arraycopy(saveSlot.m_content, 0, data, 0, saveSlot.m_content.length);
      data_length[0] = saveSlot.m_content.length;
    }
    return true;
  }
}
