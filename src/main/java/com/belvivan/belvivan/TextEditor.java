package com.belvivan.belvivan;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.view.BizNote;

public class TextEditor extends BaseForm
{

	public static final String PREV_TEXT = "PreviousText";
	public static final String NEW_TEXT = "NewEnteredText";
	public static final String ALLOW_BLANK = "AllowBlankText";
	public static final String VARIABLE_DATA = "VariableData";
	public static final String COUNT_TEXT = "CountText";
	public static final String INPUT_TYPE = "InputType";

	private boolean isShowVariableData = false;
	private boolean allowBlank = true;
	private boolean showCharCount = false;
	private int inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE |
			InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;

	// ui
	private TextView charCountTV, totalCharCount;
	private EditText edit;
	private TextView pText;
	private FrameLayout textFrameLayout;
	private Button done, cancel;

	private String prevText = "";

	@Override
	protected void $define()
	{
		setContentView(R.layout.text_editor);

        Intent i = getIntent();
		
		//get the previous text
        if(i.hasExtra(PREV_TEXT))
            prevText = i.getStringExtra(PREV_TEXT);

        //see if we are showing the variable area
        if(i.hasExtra(VARIABLE_DATA) && i.getBooleanExtra(VARIABLE_DATA, false))
            findViewById(R.id.variableLayout).setVisibility(View.VISIBLE);

        if(i.hasExtra(COUNT_TEXT))
            showCharCount = i.getBooleanExtra(COUNT_TEXT, false);

		// Collapse runs of white space into single spaces
		prevText = prevText.replaceAll("\\s+", " ");
		
		//pull out the ui bits
		pText = (TextView)findViewById(R.id.previousText);
		// The preview and the editor both get the collapsed text, so "a\n\n b" arrives as "a b"
		// and the original line breaks are gone once the user saves.
		pText.setText(prevText);

		// Hide the previous text's label when there are no previous text
        textFrameLayout = (FrameLayout)findViewById(R.id.frameLayout2);
        // INVISIBLE rather than GONE, so the frame keeps its space in the layout.
        if (prevText.equals(""))
        	textFrameLayout.setVisibility(View.INVISIBLE);
        else
        	textFrameLayout.setVisibility(View.VISIBLE);

        edit = (EditText)findViewById(R.id.edit);

        //set the text
        edit.setText( prevText );

		// Since there is already text in the editor, place this cursor at the end of the text
		edit.setSelection(prevText.length());

		// Change the input type
		if (i.hasExtra(INPUT_TYPE)) {
			// The fallback matches the field's initial value. The input type of the EditText is
			// only changed when the extra is present.
			inputType = i.getIntExtra(INPUT_TYPE, InputType.TYPE_TEXT_FLAG_MULTI_LINE |
					InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

			edit.setInputType(inputType);

			// Close with the entered text when the editor action fires
			edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// This path is only wired up when INPUT_TYPE is supplied. It goes through
					// closeWithText, like the done button.
					closeWithText();

					return true;
				}
			});

		}


		//grab all the ui...
		charCountTV = (TextView) findViewById(R.id.charCountTV);
		totalCharCount = (TextView) findViewById(R.id.totalCharCount);
		edit.addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{}

			public void afterTextChanged(Editable e)
			{
				//set it
				if( showCharCount )
					charCountTV.setText( Util.getSplitTextLength( edit.getText().toString() ) );

				// This is the plain character count of the current text, spaces included.
				String str = String.valueOf( e.length() );
				totalCharCount.setText( str );
			}
		});
		
		//set the count...
		if( showCharCount )
			charCountTV.setText( Util.getSplitTextLength( prevText ) );
		else
			charCountTV.setVisibility(View.GONE);

		totalCharCount.setText( String.valueOf( prevText.length() ) );

		//get the buttons
		done = (Button)findViewById(R.id.done);
		cancel = (Button)findViewById(R.id.cancel);
		
		//handle the buttons
		//done->close with changes
		done.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				closeWithText();
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				setResult(RESULT_CANCELED);
				finish();				
			}
		});

	    // Reading this after the listeners are attached is early enough, because only
	    // closeWithText consults it, and that runs on a click.
	    if(i.hasExtra(ALLOW_BLANK))
	      allowBlank = i.getBooleanExtra(ALLOW_BLANK, true);
	}

    /**
     * Replaces the current selection with txt, or inserts it at the cursor when nothing is
     * selected, then puts the cursor just after it. For example, with "Hi !" and the cursor at 3,
     * inserting "{Name}" gives "Hi {Name}!" with the cursor at 9. setText replaces the whole text,
     * so the TextWatcher runs and the counters refresh.
     */
    public void replaceCurrentPosBy(String txt){
        // get selected start and end
        int s = edit.getSelectionStart();
        int e = edit.getSelectionEnd();

        // get plain text
        String text = edit.getText().toString();

        String before = text.substring(0, s)+txt;

        edit.setText(before + text.substring(e));

        // place the cursor right after the inserted text
        edit.setSelection(before.length(), before.length());
    }

    /**
     * Inserts the placeholder literally, then toggles the soft keyboard rather than forcing it
     * open.
     */
    public void insertVariableName(View view){
        replaceCurrentPosBy("{Name}");
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public void insertVariableFirstName(View view){
        replaceCurrentPosBy("{First Name}");
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public void insertVariableLastName(View view){
        replaceCurrentPosBy("{Last Name}");
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * The text is trimmed before the check. When allowBlank is false, anything under 3 characters
     * is refused and the screen stays open. For example, "  ab " trims to "ab" (length 2) and is
     * refused. When allowBlank is true, even an empty string is returned.
     */
    private void closeWithText()
	{
		String text = edit.getText().toString().trim();
		if( !allowBlank && (Util.isEmpty( text ) || text.length() < 3))
			BizNote.ShowMessageDialog( this, "This message cannot be blank. Please enter a message at least 3 characters long.", "No Text" );
		else
		{
			Intent i = new Intent();
			i.putExtra(NEW_TEXT, text);
			setResult(RESULT_OK, i);
			finish();
		}
	}
	
	// Add animation when user finishes this form
	@Override
	public void finish() {
		// Every exit path (done, cancel and the editor action) goes through here, so each one gets
		// the zoom-back animation.
		super.finish();

		// add back animation
		ZoomToActivity(false);
	}
	
	// Handle home button press
	@Override
	public boolean onSupportNavigateUp() {
		// Up acts like Back. No result is set, so the caller receives the Activity default,
		// RESULT_CANCELED.
		onBackPressed();
		return true;
	}

	@Override
	public void serviceBound() {
		
	}

	@Override
	public void serviceUnBound() {
		
	}

	@Override
	public int MenuId() {
		return 0;
	}

	@Override
	public void receivedMsgFromBTService(String msgStr) {
		
	}

	@Override
	public void screenInitialized() {
		
	}

	@Override
	public void onSyncFromWebFinished() {
		
	}

	@Override
	public void onAlarm(int alarmId, String schedName) {

	}
}
