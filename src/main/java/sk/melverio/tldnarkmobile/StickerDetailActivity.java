/*
 * Shows the full detail of one journal entry chosen by list position and fills text, icons and the
 * card color from it. The user can open its two files, load its journal, and copy chosen fields to
 * the clipboard. onCreate binds the views, reads the entry from StickerList, registers the view
 * model observers, then fills the fields and any journal the view model already holds. Loading
 * state, errors, info text, token expiry and finished journal loads all arrive through LiveData
 * observers. Every exit goes through finishOk or finishCanceled, which set the result, hide the
 * detail views and finish after the transition.
 */
package sk.melverio.tldnarkmobile;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import app.dialog.DialogHelper;
import app.locale.LocaleHelper;
import shared.android.helper.size.SizeFormatter;
import app.time.TimeUtils;
import sk.melverio.utils.log.FileLogger;

public class StickerDetailActivity extends AppCompatActivity {

  /**
   * Used for the admin-access check that decides whether the priority, rule and flag rows and the
   * billed icon are shown.
   */
  LoginManager loginManager;
  /**
   * Turns the partner ids held in the entry's kind and status code into display names, both on
   * screen and in the clipboard text.
   */
  PartnerRepository partnerLookup;
  /**
   * Obtained from ViewModelProviders, so it outlives configuration changes; it sends the journal
   * request and exposes the loading, error, info, token and finished LiveData plus the parsed
   * journal.
   */
  JournalResponseHandler viewModel;

  TextView sendersFileNameView;
  TextView recipientsFileNameView;
  TextView recipientsFileTypeView;
  TextView recipientNameView;
  TextView recipientRedidView;
  TextView recipientRidView;
  TextView senderDetailSedidView;
  TextView senderNameView;
  TextView senderSidView;
  TextView sendersFileSizeView;
  TextView messageNameView;
  TextView messageCountView;
  TextView messageCreationView;
  TextView messageRegistrationView;
  TextView messageLastOperationView;
  TextView messageStateView;
  TextView messageDescView;
  TextView messageInterchangeView;
  ImageView messageEncryptedIcon;
  ImageView messageTestIcon;
  ImageView messageBilledIcon;
  ImageView messageSignedIcon;

  TextView messagePriorityView;
  TextView messageRuleView;
  TextView messageFlagView;

  ImageView sendersFileIcon;
  ImageView recipientsFileIcon;

  Button loadJournalButton;
  CardView messageCard;
  RelativeLayout progressLayout;
  TextView journalLabel;
  LinearLayout journalContainer;
  ScrollView scrollView;
  LinearLayout priorityLayout;
  LinearLayout ruleLayout;
  LinearLayout flagLayout;

  RelativeLayout rootLayout;

  private Toolbar toolbar;

  /**
   * Stays null when the intent carries no valid "sticker_position"; most methods below dereference
   * it, and they only run after onCreate has found an entry.
   */
  JournalEntry sticker = null;

  /**
   * Result code 0 is RESULT_CANCELED, which lets the caller tell this exit apart from finishOk.
   */
  private void finishCanceled() {
    Intent resultIntent = new Intent();
    setResult( 0, resultIntent );
    hideAllDetailViews();
    supportFinishAfterTransition();
  }

  /**
   * Hides every child of the root layout and the load button, then makes the message card visible
   * again, so only that card remains on screen while supportFinishAfterTransition runs.
   */
  private void hideAllDetailViews() {
    for ( int i = 0; i < rootLayout.getChildCount(); i++ ) {
      rootLayout.getChildAt( i ).setVisibility( View.INVISIBLE );
    }
    loadJournalButton.setVisibility( View.INVISIBLE );
    findViewById( R.id.cvStickerDetailMessage1 ).setVisibility( View.VISIBLE );
  }

  private void finishOk() {
    Intent resultIntent = new Intent();
    setResult( RESULT_OK, resultIntent );
    hideAllDetailViews();
    supportFinishAfterTransition();
  }
  /**
   * Maps a one-letter format code to a label, e.g. "E" gives "EDIFACT" and an unknown code gives
   * "". For "I" it reads the current entry's display text rather than the argument, so "ORDER.TXT"
   * gives "PRINT", text containing "VDA" gives "VDA", and anything else gives "INHOUSE". This
   * holds even when formatting a journal line's type.
   */
  private String formatName( String name ) {
    switch ( name ) {
      case "I":
        if ( sticker.getRecipientFileName() != null && sticker.getRecipientFileName().toUpperCase().contains( "VDA" ) ) {
          return "VDA";
        } else if ( sticker.getRecipientFileName() != null && sticker.getRecipientFileName().toUpperCase().contains( ".TXT" ) ) {
          return "PRINT";
        } else {
          return "INHOUSE";
        }
      case "A" : return "ANSI X12";
      case "E" : return "EDIFACT";
      case "O" : return "ODETTE";
      case "X" : return "XML";
      default: return "";
    }
  }
  /**
   * fileId and fileExt must both be non-null to open the viewer; otherwise a warning dialog is
   * shown instead. categoryFile selects which icon serves as the shared element named
   * "transition:FILE" and is passed on as "senders_file".
   */
  private void openFileViewer( Integer fileId, String fileExt, View view, boolean categoryFile ) {
    if ( fileId != null && fileExt != null ) {
      Intent intent = new Intent( StickerDetailActivity.this, FileViewerActivity.class);
      intent.putExtra( "sticker_id", fileId );
      intent.putExtra( "file_name", fileExt );
      intent.putExtra( "senders_file", categoryFile );
      // The clicked view is the icon itself, and findViewById on a view returns that view when its
      // own id matches, so the pair points at the tapped icon.
      ActivityOptionsCompat options = categoryFile ?
          ActivityOptionsCompat.makeSceneTransitionAnimation(StickerDetailActivity.this,
          new Pair<View, String>(view.findViewById(R.id.ivStickerDetailSendersFileIcon1), "transition:FILE")) :
          ActivityOptionsCompat.makeSceneTransitionAnimation(StickerDetailActivity.this,
          new Pair<View, String>(view.findViewById(R.id.ivStickerDetailRecipientsFileIcon1), "transition:FILE"));
        // Request code 400 is matched in onActivityResult to pass a cancel from the viewer on to
        // this activity's caller.
        ActivityCompat.startActivityForResult(this, intent, 400, options.toBundle());
    } else {
      DialogHelper.showWarning(this, "", getString(R.string.sticker_detail_file_cannotbedisplayed ));
    }
  }

  /**
   * Builds the journal request for the entry's id and hands it to the view model. The loaded
   * journal comes back through the finished observer, not as a return value.
   */
  private void requestJournal() {
    if ( sticker != null){
      String request = JsonRequests.getJournalRequest( this, sticker.getId() );
      if ( request != null ){
        viewModel.sendRequest( request, getString(R.string.httphelper_request_description_loading_journal), false );
      } else {
        DialogHelper.showWarning(this, "", getString(R.string.logmsg_error_loading_journal_request_error));
        FileLogger.logResource(this, R.string.logmsg_error_loading_journal_request_error );
      }
    }
  }

  private void setClickListeners(){

    loadJournalButton.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick( View v ) {
        requestJournal();
      }
    });

    // The sender's file is opened by the entry's category id, with the category as the file name.
    sendersFileIcon.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick( View v ) {
        openFileViewer( sticker.getSenderFileId(), sticker.getSenderFileName(), v, true );
      }
    });

    // The recipient's file is opened by the entry's own id, with the display text as the file
    // name.
    recipientsFileIcon.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick( View v ) {
        openFileViewer( sticker.getId(), sticker.getRecipientFileName(), v, false );
      }
    });

    messageCard.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick( View v ) {
        finishOk();
      }
    });

    // The empty listener makes the progress overlay clickable, so taps made while it is visible
    // are absorbed instead of reaching the views beneath it.
    progressLayout.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick( View v ) {
        // nic
      }
    });
  }

  /**
   * Must run after viewModel is assigned. LiveData delivers any value it already holds as soon as
   * an observer is registered, so a journal retained across recreation can be drawn right away.
   */
  private void observeViewModel(){
    Observer<String> infoMessageObserver = (new Observer<String>() {
      @Override
      public void onChanged( String data ) {
        // An empty message restores the default subtitle with the entry id and category id, as
        // updateSubtitle shows.
        updateSubtitle( data );
      }
    });
    viewModel.getInfoMessage().observe( this, infoMessageObserver );

    Observer<String> errorMessageObserver = (new Observer<String>() {
      @Override
      public void onChanged( String data ) {
        // Null or empty errors show nothing. Otherwise the dialog gets a runnable that clears the
        // view model's error.
        if ( data != null && !data.equals( "" ) ){
          Runnable action = new Runnable() {
            @Override
            public void run() {
              if ( viewModel != null ) {
                viewModel.clearError();
              }
            }
          };
          DialogHelper.showWarningAction( StickerDetailActivity.this, "", data, action );
        }
      }
    });
    viewModel.getErrorMessage().observe( this, errorMessageObserver );

    Observer<Boolean> loadingObserver = (new Observer<Boolean>() {
      @Override
      public void onChanged( Boolean data ) {
        // A null value counts as not loading and hides the overlay with GONE.
        if ( data != null && data )
          progressLayout.setVisibility( View.VISIBLE );
        else
          progressLayout.setVisibility( View.GONE );
      }
    });
    viewModel.getLoading().observe( this, loadingObserver );

    Observer<Boolean> tokenExpiredObserver = (new Observer<Boolean>() {
      @Override
      public void onChanged( Boolean value ) {
        // Any emitted value, true or false, closes this screen with the cancel result.
        finishCanceled();
      }
    });
    viewModel.getTokenExpired().observe( this, tokenExpiredObserver );

    Observer<Boolean> finishedObserver = (new Observer<Boolean>() {
      @Override
      public void onChanged( Boolean data ) {
        // populateJournal reads the parser itself, so the Boolean value is ignored here.
        populateJournal();
      }
    });
    viewModel.getFinished().observe( this, finishedObserver );
  }

  /**
   * Copies every entry attribute into its view, writing "" wherever a value is null. Attributes
   * and views pair up by position, not by name: updatedAt is shown as creation, createdTimestamp
   * as registration, and createdAt as last operation. copyDetailsToClipboard uses the same
   * pairing.
   */
  private void populateFields(){
    if ( sticker == null) {
      FileLogger.logResource(this, R.string.logmsg_error_sticker_detail_sticker_is_null);
      finishOk();
    }

    // The entry title goes into the sender's detail view and the subtitle into the recipient's
    // detail view. Each is cleared again below when its partner id is missing.
    if ( sticker.getSenderEdiId() != null )
      senderDetailSedidView.setText( sticker.getSenderEdiId() );
    else
      senderDetailSedidView.setText( "" );

    // kind is the sender partner id: its looked-up name and its raw value fill two separate views.
    if ( sticker.getSenderId() != null ) {
      senderNameView.setText(partnerLookup.getNameById(sticker.getSenderId()));
      senderSidView.setText(sticker.getSenderId().toString());
    } else {
      senderNameView.setText("");
      senderSidView.setText("");
      senderDetailSedidView.setText("");
    }

    if ( sticker.getSenderFileName() != null )
      sendersFileNameView.setText( sticker.getSenderFileName() );
    else
      sendersFileNameView.setText( "" );

    // The sender's file size is formatted with SizeFormatter.
    if ( sticker.getSenderFileSize() != null )
      sendersFileSizeView.setText( SizeFormatter.formatSize( sticker.getSenderFileSize() ) );
    else
      sendersFileSizeView.setText( "" );

    if ( sticker.getMessageType() != null )
      messageNameView.setText( sticker.getMessageType() );
    else
      messageNameView.setText( "" );

    if ( sticker.getMessageCount() != null )
      messageCountView.setText( sticker.getMessageCount().toString() );
    else
      messageCountView.setText( "" );

    if ( sticker.getCreationTime() != null )
      messageCreationView.setText( TimeUtils.formatDateTime( sticker.getCreationTime() ) );
    else
      messageCreationView.setText( "" );

    if ( sticker.getRegistrationTime() != null )
      messageRegistrationView.setText( TimeUtils.formatDateTime( sticker.getRegistrationTime() ) );
    else
      messageRegistrationView.setText( "" );

    if ( sticker.getLastOperationTime() != null )
      messageLastOperationView.setText( TimeUtils.formatDateTime( sticker.getLastOperationTime() ) );
    else
      messageLastOperationView.setText( "" );

    if ( sticker.getState() != null )
      messageStateView.setText( sticker.getState() );
    else
      messageStateView.setText( "" );

    if ( sticker.getDescription() != null )
      messageDescView.setText( sticker.getDescription() );
    else
      messageDescView.setText( "" );

    if ( sticker.getRecipientFileName() != null ) {
      recipientsFileNameView.setText( sticker.getRecipientFileName() );
    } else
      recipientsFileNameView.setText( "" );

    if ( sticker.getRecipientFileType() != null ) {
      recipientsFileTypeView.setText( formatName( sticker.getRecipientFileType() ) );
    } else
      recipientsFileTypeView.setText( "" );

    if ( sticker.getRecipientEdiId() != null ) {
      recipientRedidView.setText( sticker.getRecipientEdiId() );
    } else
      recipientRedidView.setText( "" );

    // The status code is the recipient partner id and is handled the same way as the sender's
    // kind.
    if ( sticker.getRecipientId() != null ) {
      recipientNameView.setText( partnerLookup.getNameById( sticker.getRecipientId() ) );
      recipientRidView.setText( sticker.getRecipientId().toString() );
    } else {
      recipientNameView.setText("" );
      recipientRidView.setText( "" );
      recipientRedidView.setText( "" );
    }

    if ( sticker.getInterchange() != null )
      messageInterchangeView.setText( sticker.getInterchange() );
    else
      messageInterchangeView.setText( "" );

    // Users without admin access get the priority, rule and flag rows removed with GONE, so those
    // rows take no space.
    if ( loginManager.isAdminAccess() ) {
      if ( sticker.getPriority() != null ) {
        messagePriorityView.setText(sticker.getPriority().toString());
      } else
        messagePriorityView.setText("");

      if (sticker.getRule() != null) {
        messageRuleView.setText(sticker.getRule().toString());
      } else
        messageRuleView.setText("");

      if (sticker.getFlag() != null) {
        messageFlagView.setText(sticker.getFlag());
      } else
        messageFlagView.setText("");
    } else {
      flagLayout.setVisibility( View.GONE );
      ruleLayout.setVisibility( View.GONE );
      priorityLayout.setVisibility( View.GONE );
    }

    if ( sticker.isSigned() != null && sticker.isSigned() ) {
      messageSignedIcon.setVisibility( View.VISIBLE );
    } else
      messageSignedIcon.setVisibility( View.GONE );

    if ( sticker.isEncrypted() != null && sticker.isEncrypted() ) {
      messageEncryptedIcon.setVisibility( View.VISIBLE );
    } else
      messageEncryptedIcon.setVisibility( View.GONE );

    if ( sticker.isTest() != null && sticker.isTest() ) {
      messageTestIcon.setVisibility( View.VISIBLE );
    } else
      messageTestIcon.setVisibility( View.GONE );

    // The billed icon needs both the synced flag and admin access.
    if ( sticker.isBilled() != null && sticker.isBilled() && loginManager.isAdminAccess() ) {
      messageBilledIcon.setVisibility( View.VISIBLE );
    } else
      messageBilledIcon.setVisibility( View.GONE );

    // The card color is chosen by precedence: the parent color first, then child, then error,
    // then warning, with each later match overwriting the earlier one. For example, an entry that
    // is both a child and in error gets the registered-error color, and one with both error and
    // warning gets the solved-error color. Light and white themes use the light variants.
    int cardBackground = 0;

    if ( AppSettings.isLightTheme() || AppSettings.isWhiteTheme() ) {
      cardBackground = getResources().getColor( R.color.color_sticker_parent_light);
    } else {
      cardBackground = getResources().getColor( R.color.color_sticker_parent_dark);
    }

    if ( sticker.isChild() ) {
      if ( AppSettings.isLightTheme() || AppSettings.isWhiteTheme() ) {
        cardBackground = getResources().getColor( R.color.color_sticker_child_light);
      } else {
        cardBackground = getResources().getColor( R.color.color_sticker_child_dark);
      }
    }
    if ( sticker.hasError() ) {
      if ( AppSettings.isLightTheme() || AppSettings.isWhiteTheme() ) {
        cardBackground = getResources().getColor( R.color.color_sticker_registered_error_light);
      } else {
        cardBackground = getResources().getColor( R.color.color_sticker_registered_error_dark);
      }
    } if ( sticker.hasWarning() ) {
      if ( AppSettings.isLightTheme() || AppSettings.isWhiteTheme() ) {
        cardBackground = getResources().getColor( R.color.color_sticker_solved_error_light);
      } else {
        cardBackground = getResources().getColor( R.color.color_sticker_solved_error_dark);
      }
    }
    messageCard.setCardBackgroundColor( cardBackground );

    // A "DELIVERY" note clears both file names, the size and the type, and disables both file
    // icons, so neither file can be opened.
    if ( "DELIVERY".equals(sticker.getMessageType()) ){
      sendersFileNameView.setText( "" );
      sendersFileSizeView.setText( "" );
      recipientsFileNameView.setText( "" );
      recipientsFileTypeView.setText( "" );
      sendersFileIcon.setEnabled( false );
      recipientsFileIcon.setEnabled( false );
    }

    // An origin of a single space or one starting with "split" hides the recipient's file unless
    // the action is "check_out". copyDetailsToClipboard applies the same test.
    if ( ( sticker.getOrigin().equals( " " ) || sticker.getOrigin().startsWith( "split" ) ) && !sticker.getLastState().equals( "check_out" ) ){
      recipientsFileNameView.setText( "" );
      recipientsFileTypeView.setText( "" );
      recipientsFileIcon.setEnabled( false );
    }
  }

  /**
   * Redraws the journal from the view model's parser. A null parser means no journal is loaded
   * yet, so only the load button is shown. Runs both from onCreate and on every finished event,
   * and clears the container first so repeated calls do not stack rows.
   */
  private void populateJournal(){
    JournalParser journal = viewModel.getJournalParser();
    if ( journal == null ) {
      loadJournalButton.setVisibility( View.VISIBLE );
      return;
    }
    loadJournalButton.setVisibility( View.GONE );

    journalContainer.removeAllViews();
    // Rows are inflated with a null parent, so their layout params are supplied here when they are
    // added.
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT);
    FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.WRAP_CONTENT);

    // An empty journal is logged and reported in a warning dialog instead of showing an empty
    // list.
    if ( journal.getLineCount() > 0 ) {
      for (int i = 0; i < journal.getLineCount(); i++) {
        JournalLine line = journal.getLine(i);
        View journalItem = getLayoutInflater().inflate(R.layout.journal_item, null);
        if (line.getTime() != null)
          ((TextView) journalItem.findViewById(R.id.tvJournalItemTime1)).setText(TimeUtils.formatDateTime(line.getTime()));
        if (line.getComment() != null)
          ((TextView) journalItem.findViewById(R.id.tvJournalItemComment1)).setText(line.getComment());
        if (line.getDescription() != null)
          ((TextView) journalItem.findViewById(R.id.tvJournalItemDescription1)).setText(line.getDescription());
        if (line.getType() != null)
          ((TextView) journalItem.findViewById(R.id.tvJournalItemType1)).setText(formatName( line.getType() ));
        if (line.getSize() != null)
          ((TextView) journalItem.findViewById(R.id.tvJournalItemSize1)).setText(SizeFormatter.formatSize(line.getSize()));

        // Non-admin users have the rule and state groups removed from each row.
        if ( LoginManager.getInstance( this).isAdminAccess() ){
          if (line.getRule() != null)
            ((TextView) journalItem.findViewById(R.id.tvJournalItemRule1)).setText("" + line.getRule());
          if (line.getCode() != null)
            ((TextView) journalItem.findViewById(R.id.tvJournalItemCode1)).setText("" + line.getCode() );
          if (line.getLState() != null)
            ((TextView) journalItem.findViewById(R.id.tvJournalItemLState1)).setText(line.getLState());
          if (line.getState() != null)
            ((TextView) journalItem.findViewById(R.id.tvJournalItemState1)).setText(line.getState());
          if (line.getNState() != null)
            ((TextView) journalItem.findViewById(R.id.tvJournalItemNState1)).setText(line.getNState());
        } else {
          journalItem.findViewById( R.id.llJournalItemRule1 ).setVisibility( View.GONE );
          journalItem.findViewById( R.id.llJournalItemState1 ).setVisibility( View.GONE );
        }

        journalContainer.addView(journalItem, layoutParams);

        // Separators go only between rows: three lines produce three rows and two separators.
        if (i != journal.getLineCount() - 1) {
          View horizontalLine = getLayoutInflater().inflate(R.layout.horizontal_line, null);
          journalContainer.addView(horizontalLine, lineParams);
        }
      }
      journalLabel.setVisibility( View.VISIBLE );
      journalContainer.setVisibility( View.VISIBLE );
      if ( AppSettings.isDarkTheme() || AppSettings.isBlackTheme() ) {
        journalContainer.setBackgroundColor(getResources().getColor(R.color.color_green_900));
      }
      // Posted so the scroll runs after the new rows have been laid out, which lets fullScroll
      // reach the real bottom and bring the newest journal lines into view.
      scrollView.post(new Runnable() {
        @Override
        public void run() {
          scrollView.fullScroll( View.FOCUS_DOWN );
        }
      });
    } else {
      FileLogger.logMessage(this, getString( R.string.sticker_detail_journaldouesntexists ));
      DialogHelper.showWarning(this, "", getString( R.string.sticker_detail_journaldouesntexists ));
    }
  }

  /**
   * An empty message resets the subtitle to the formatted entry id and category id; any other text
   * replaces it as-is.
   */
  public void updateSubtitle(String msg) {
    if ( msg .equals( "" ) )
      toolbar.setSubtitle( String.format( getString( R.string.activity_stickerdetail_subtitle), sticker.getId(), sticker.getSenderFileId() ) );
    else
      toolbar.setSubtitle( msg );
  }

  /**
   * Must run right after setContentView and before anything that touches these fields, such as the
   * tinting, the click listeners and populateFields.
   */
  private void bindViews() {
    senderNameView = findViewById( R.id.tvStickerDetailSenderName1 );
    senderDetailSedidView = findViewById( R.id.tvStickerDetailSenderDetailSedid1 );
    senderSidView = findViewById( R.id.tvStickerDetailSenderDetailSid1 );
    sendersFileNameView = findViewById( R.id.tvStickerDetailSendersFileName1 );
    sendersFileSizeView = findViewById( R.id.tvStickerDetailSendersFileSize1 );
    messageNameView = findViewById( R.id.tvStickerDetailMessageName1 );
    messageCountView = findViewById( R.id.tvStickerDetailMessageCount1 );
    messageCreationView = findViewById( R.id.tvStickerDetailMessageCreation1 );
    messageRegistrationView = findViewById( R.id.tvStickerDetailMessageRegistration1 );
    messageLastOperationView = findViewById( R.id.tvStickerDetailMessageLastOperation1 );
    messageStateView = findViewById( R.id.tvStickerDetailMessageState1 );
    messageDescView = findViewById( R.id.tvStickerDetailMessageDesc1 );
    recipientsFileNameView = findViewById( R.id.tvStickerDetailRecipientsFileName1 );
    recipientsFileTypeView = findViewById( R.id.tvStickerDetailRecipientsFileType1 );
    recipientNameView = findViewById( R.id.tvStickerDetailRecipientName1 );
    recipientRedidView = findViewById( R.id.tvStickerDetailRecipientDetailRedid1 );
    recipientRidView = findViewById( R.id.tvStickerDetailRecipientDetailRid1 );
    messageInterchangeView = findViewById( R.id.tvStickerDetailMessageInterchange1 );

    messagePriorityView = findViewById( R.id.tvStickerDetailMessagePriority1 );
    messageRuleView = findViewById( R.id.tvStickerDetailMessageRule1 );
    messageFlagView = findViewById( R.id.tvStickerDetailMessageFlag1 );

    messageSignedIcon = findViewById( R.id.ivStickerDetailMessageSigned1 );
    messageEncryptedIcon = findViewById( R.id.ivStickerDetailMessageEncrypted1 );
    messageTestIcon = findViewById( R.id.ivStickerDetailMessageTest1 );
    messageBilledIcon = findViewById( R.id.ivStickerDetailMessageBilled1 );

    loadJournalButton = findViewById( R.id.btStickerDetailLoadJournal1 );

    priorityLayout = findViewById( R.id.llStickerDetailMessagePriority1 );
    ruleLayout = findViewById( R.id.llStickerDetailMessageRule1 );
    flagLayout = findViewById( R.id.llStickerDetailMessageFlag1 );

    messageCard = findViewById( R.id.cvStickerDetailMessage1 );
    progressLayout = findViewById( R.id.pbStickerDetail1 );
    journalLabel = findViewById( R.id.tvStickerDetailJournalLabel1 );
    journalContainer = findViewById( R.id.llStickerDetailJournal1 );
    scrollView = findViewById( R.id.svStickerDetailScroller1 );
    rootLayout = findViewById( R.id.rlStickerDetailLayout1 );

    sendersFileIcon = findViewById( R.id.ivStickerDetailSendersFileIcon1 );
    recipientsFileIcon = findViewById( R.id.ivStickerDetailRecipientsFileIcon1 );
  }

  /**
   * Only dark and black themes change the four cards' backgrounds; other themes keep the color set
   * in the layout.
   */
  private void tintCardsForTheme(){
    if ( AppSettings.isDarkTheme() || AppSettings.isBlackTheme() ) {
      int tintColor = getResources().getColor( R.color.card_background_dark );
      ((CardView) findViewById(R.id.cvStickerDetailSender1)).setCardBackgroundColor(tintColor);
      ((CardView) findViewById(R.id.cvStickerDetailSendersFile1)).setCardBackgroundColor(tintColor);
      ((CardView) findViewById(R.id.cvStickerDetailRecipientsFile1)).setCardBackgroundColor(tintColor);
      ((CardView) findViewById(R.id.cvStickerDetailRecipient1)).setCardBackgroundColor(tintColor);
    }
  }

  /**
   * Each field is added only when its value is non-null and its bit in AppSettings.clipboardItems
   * is set. The bits follow the item order of showCopyOptionsDialog, e.g. a mask of 0x21 copies
   * only the message and the creation time. With no bit set, an empty text is still copied and the
   * toast still shows.
   */
  private void copyDetailsToClipboard() {

    StringBuilder sb = new StringBuilder();

    if (sticker.getMessageType() != null && (AppSettings.clipboardItems & 1) != 0) {
      sb.append( getString( R.string.sticker_detail_message ) );
      sb.append( ":  " );
      sb.append( sticker.getMessageType() );
      sb.append( "\n" );
    }

    // The sender line is the partner name followed by the title in parentheses; a null title
    // leaves "()".
    if (sticker.getSenderId() != null && (AppSettings.clipboardItems & 2) != 0) {
      sb.append( getString( R.string.sticker_detail_sender ) );
      sb.append( ":  " );
      sb.append( partnerLookup.getNameById( sticker.getSenderId().intValue() ) );
      sb.append( " (" );
      if ( sticker.getSenderEdiId() != null )
        sb.append( sticker.getSenderEdiId() );
      sb.append( ")" );
      sb.append( "\n" );
    }

    if (sticker.getSenderFileName() != null && (AppSettings.clipboardItems & 4) != 0) {
      sb.append( getString( R.string.sticker_detail_senders_file ) );
      sb.append( ":  " );
      sb.append( sticker.getSenderFileName() );
      sb.append( "\n" );
    }

    if (sticker.getRecipientId() != null && (AppSettings.clipboardItems & 8) != 0) {
      sb.append( getString( R.string.sticker_detail_recipient ) );
      sb.append( ":  " );
      sb.append( partnerLookup.getNameById( sticker.getRecipientId().intValue() ));
      sb.append( " (" );
      if ( sticker.getRecipientEdiId() != null )
        sb.append( sticker.getRecipientEdiId() );
      sb.append( ")" );
      sb.append( "\n" );
    }

    // Uses the same origin and action test as populateFields, so a recipient's file hidden on
    // screen is left out of the copy too.
    if ( sticker.getRecipientFileName() != null && (AppSettings.clipboardItems & 0x10) != 0 ) {

      boolean between = ( sticker.getOrigin().equals(" ") || sticker.getOrigin().startsWith("split") ) && !sticker.getLastState().equals("check_out");

      if ( !between ){
        sb.append(getString(R.string.sticker_detail_recipients_file));
        sb.append(":  ");
        sb.append(sticker.getRecipientFileName());
        sb.append("\n");
      }
    }

    // From here on, each label is followed by two spaces with no added colon, unlike the ": "
    // separator used above.
    if (sticker.getCreationTime() != null && (AppSettings.clipboardItems & 0x20) != 0) {
      sb.append( getString( R.string.sticker_detail_messagecreation ) );
      sb.append( "  " );
      sb.append( TimeUtils.formatDateTime( sticker.getCreationTime() ));
      sb.append( "\n" );
    }

    if (sticker.getRegistrationTime() != null && (AppSettings.clipboardItems & 0x40) != 0) {
      sb.append( getString( R.string.sticker_detail_messageregistration ) );
      sb.append( "  " );
      sb.append( TimeUtils.formatDateTime( sticker.getRegistrationTime() ));
      sb.append( "\n" );
    }

    if (sticker.getLastOperationTime() != null && (AppSettings.clipboardItems & 0x80) != 0) {
      sb.append( getString( R.string.sticker_detail_messagelastoperation ) );
      sb.append( "  " );
      sb.append( TimeUtils.formatDateTime( sticker.getLastOperationTime() ));
      sb.append( "\n" );
    }

    if ( sticker.getState() != null && (AppSettings.clipboardItems & 0x100) != 0) {
      sb.append( getString( R.string.sticker_layout_state ) );
      sb.append( "  " );
      sb.append( sticker.getState() );
      sb.append( "\n" );
    }

    if ( sticker.getDescription() != null && (AppSettings.clipboardItems & 0x200) != 0) {
      sb.append( getString( R.string.sticker_detail_messagedescription ) );
      sb.append( "  " );
      sb.append( sticker.getDescription() );
      sb.append( "\n" );
    }

    if ( sticker.getInterchange() != null && (AppSettings.clipboardItems & 0x400) != 0) {
      sb.append( getString( R.string.sticker_detail_messageinterchange ) );
      sb.append( "  " );
      sb.append( sticker.getInterchange() );
      sb.append( "\n" );
    }

    if ( sticker.getId() != null && (AppSettings.clipboardItems & 0x800) != 0) {
      sb.append( getString( R.string.sticker_detail_messagesticker ) );
      sb.append( "  " );
      sb.append( sticker.getId() );
      sb.append( "\n" );
    }

    ClipboardManager clipboard = (ClipboardManager) getSystemService( Context.CLIPBOARD_SERVICE );
    ClipData clip = ClipData.newPlainText( "" , sb.toString() );
    clipboard.setPrimaryClip( clip );

    Toast.makeText( this, getString( R.string.sticker_detail_toast_copied), Toast.LENGTH_LONG ).show();
  }

  /**
   * The twelve items must stay in the same order as the bit tests in copyDetailsToClipboard,
   * because item i maps to bit 1 << i. Labels from the sixth item on have their colons removed.
   */
  private void showCopyOptionsDialog() {
    final CharSequence[] items = {
      getString( R.string.sticker_detail_message ).toLowerCase(),
      getString( R.string.sticker_detail_sender ).toLowerCase(),
      getString( R.string.sticker_detail_senders_file ).toLowerCase(),
      getString( R.string.sticker_detail_recipient ).toLowerCase(),
      getString( R.string.sticker_detail_recipients_file ).toLowerCase(),
      getString( R.string.sticker_detail_messagecreation ).toLowerCase().replace( ":", "" ),
      getString( R.string.sticker_detail_messageregistration ).toLowerCase().replace( ":", "" ),
      getString( R.string.sticker_detail_messagelastoperation ).toLowerCase().replace( ":", "" ),
      getString( R.string.sticker_layout_state ).toLowerCase().replace( ":", "" ),
      getString( R.string.sticker_detail_messagedescription ).toLowerCase().replace( ":", "" ),
      getString( R.string.sticker_detail_messageinterchange ).toLowerCase().replace( ":", "" ),
      getString( R.string.sticker_detail_messagesticker ).toLowerCase().replace( ":", "" )
    };
    final boolean[] checkedItems = new boolean[items.length];
    for ( int i = 0; i < checkedItems.length; i++ ) {
      // Pre-checks each box from the saved mask, e.g. a mask of 5 checks the first and third
      // items.
      checkedItems[i] = ( ( AppSettings.clipboardItems & ( 1 << i )) != 0);
    }
    AlertDialog.Builder builder = new AlertDialog.Builder( this, AppSettings.dialogTheme);
    builder.setTitle( getString(R.string.sticker_detail_optionmenu_copytoclipboard) );
    builder.setMultiChoiceItems( items, checkedItems,
      new DialogInterface.OnMultiChoiceClickListener() {
        @Override
        public void onClick( DialogInterface dialog, int which, boolean isChecked ) {
          checkedItems[which] = isChecked;
        }
      }
    );
    // The mask is rebuilt from the boxes, saved through setClipboardItems, and only then used by
    // copyDetailsToClipboard, which reads AppSettings.clipboardItems. Checking the first and third
    // items gives 1 | 4 = 5.
    builder.setPositiveButton( getString(R.string.bt_copy), new DialogInterface.OnClickListener() {
      @Override
      public void onClick( DialogInterface dialog, int which ) {
        int checked = 0;
        for ( int i = 0; i < items.length; i++ ) {

          if ( checkedItems[i] ) {
            checked |= ( 1 << i );
          }
        }
        AppSettings.setClipboardItems( StickerDetailActivity.this, checked);
        copyDetailsToClipboard();
      }
    });
    // Cancel keeps the old mask, even if boxes were toggled.
    builder.setNegativeButton( getString( R.string.bt_cancel ), new DialogInterface.OnClickListener() {
      @Override
      public void onClick( DialogInterface dialog, int which ) {
        // cancel
      }
    } );
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  @Override
  protected void onActivityResult( int requestCode, int resultCode, Intent data) {
    // A viewer that returns RESULT_CANCELED (0) also closes this screen with a cancel, so the
    // cancel reaches this screen's caller. Any other result keeps the detail open.
    if ( requestCode == 400 ) { // file viewer
      if ( resultCode == 0 ) {
        finishCanceled();
      }
    }
  }

  /**
   * Back is treated as a normal exit and returns RESULT_OK through finishOk.
   */
  @Override
  public void onBackPressed() {
    finishOk();
  }

  @Override
  protected void onCreate( Bundle savedInstanceState ) {
    // The theme and locale are applied before super.onCreate and setContentView so that the
    // inflated views use them.
    setTheme( AppSettings.theme );
    LocaleHelper.setLocale( this );
    super.onCreate( savedInstanceState );
    setContentView( R.layout.activity_sticker_detail );

    bindViews();
    tintCardsForTheme();
    setClickListeners();

    // -1 means the intent named no position, so sticker stays null.
    int selectedPosition = -1;
    Intent intent = getIntent();
    selectedPosition = intent.getIntExtra( "sticker_position", -1 );
    if ( selectedPosition > -1 ) {
      sticker = StickerList.getInstance( this).getSticker( selectedPosition );
    }

    toolbar = findViewById( R.id.toolbar_main );
    AppSettings.applyToolbarTheme( toolbar, this );
    setSupportActionBar(toolbar);
    toolbar.setNavigationIcon( R.drawable.abc_ic_ab_back_material );
    getSupportActionBar().setTitle( R.string.activity_stickerdetail_title );
    toolbar.setPopupTheme( AppSettings.dialogTheme );
    // partnerLookup, loginManager and viewModel must be assigned before populateFields and
    // populateJournal below, which both use them.
    partnerLookup = PartnerRepository.getInstance( this );
    loginManager = LoginManager.getInstance( this );
    viewModel = ViewModelProviders.of( this ).get( JournalResponseHandler.class );
    observeViewModel();

    // Without an entry, only a log line is written and the screen stays empty and open.
    if ( sticker != null ) {
      toolbar.setSubtitle( String.format( getString( R.string.activity_stickerdetail_subtitle ), sticker.getId(), sticker.getSenderFileId() ) );
      populateFields();
      populateJournal();
    } else {
      FileLogger.logResource(this, R.string.logmsg_stickerdetail_isnull);
    }
  }

  @Override
  public boolean onCreateOptionsMenu( Menu menu ) {
    getMenuInflater().inflate( R.menu.menu_sticker_detail, menu );
    // Menu icons are tinted to match the current theme.
    AppSettings.tintMenuIcons( this, menu );
    return true;
  }

  @Override
  public boolean onOptionsItemSelected( MenuItem item) {
    // The toolbar's home arrow exits the same way as back, with RESULT_OK.
    switch ( item.getItemId() ) {
      case R.id.optmenu_copy_to_clipboard:
        if ( sticker != null ) showCopyOptionsDialog();
        return true;
      case android.R.id.home:
        finishOk();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
