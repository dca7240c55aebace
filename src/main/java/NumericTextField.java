/*
 * Text field that filters every insertion through NumericDocument. Digits are accepted, a minus
 * sign only when canBeNegative is set and a period only in float mode, and integer-mode digits are
 * capped at cols characters. setText and setCaretPosition raise beingSet for the length of the
 * underlying call, so code reacting to those changes can tell them from typing through isBeingSet.
 * The value getters parse the current text.
 */
import java.awt.Insets;
import java.awt.Toolkit;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

//=============================================================================
//=============================================================================
//             
//           NUMERICTEXTFIELD:  implements a text field to accept
//           only numeric values.
//       
//=============================================================================
//=============================================================================
public class NumericTextField extends JTextField implements GlobalConstants
{
    //-----------------
    //  Data Fields
    //-----------------

    private boolean  isFloat=false;
    private boolean  canBeNegative = false;
    private boolean  debug = false;
    /**
     * Column count from the constructor; besides sizing the field it caps integer-mode length,
     * with 0 or less meaning no cap.
     */
    private int      cols;

    /**
     * True only while setText or setCaretPosition is inside the superclass call.
     */
    private boolean beingSet;


    public NumericTextField(int cols)
    {
	super(cols);
        this.cols = cols;
	beingSet = false;
    }

    public NumericTextField(String value, int cols)
    {
	super(value, cols);
	this.cols = cols;
	beingSet = false;
    }

    public NumericTextField(int cols, boolean fitFloat, boolean canBeNegative)
    {
	super(cols);
        this.cols = cols;
	this.isFloat = fitFloat;
	this.canBeNegative = canBeNegative;
	beingSet = false;
    }

    public NumericTextField(String value, int cols, boolean fitFloat, boolean canBeNegative)
    {
	super(value, cols);
	this.cols = cols;
	this.isFloat = fitFloat;
	this.canBeNegative = canBeNegative;
	beingSet = false;
    }

    public void setText( String str )
    {
	beingSet = true;
	super.setText(str);
	beingSet = false;
    }

    public void setCaretPosition( int pos )
    {
	beingSet = true;
	super.setCaretPosition( pos );
	beingSet = false;
    }

    public boolean isBeingSet()
    {    return beingSet;    }

    protected Document createDefaultModel() 
    {  return new NumericDocument(this);  }

    public boolean isFloat()                                               
    {  return isFloat;  }
 												    
    public Insets getInsets() 
    {
	Insets ins = super.getInsets();
	// Two extra pixels of left padding keep the text off the border.
	return new Insets(ins.top, ins.left + 2, ins.bottom, ins.right);
    }

    public double getFloatValue() 
    {  return getDoubleValue();  } 

    public double getDoubleValue() 
    {
	// Unlike getIntValue, nothing is caught here: text that is not a number, such as "-", makes
	// Double.valueOf throw.
	return Double.valueOf(getText());
    }

    //-----------------
    // intValue
    //-----------------
    public int getIntValue() 
    {
	int value = 0;
	try
	    {
		value = Integer.parseInt(getText() );
	    }
	catch (Exception ex)
	    { value = 0;  }
	return value;
    }



    //----------------
    //  Inner-class
    //----------------
    static class NumericDocument extends PlainDocument 
    {
	private final NumericTextField field;
	
	NumericDocument(NumericTextField field)
	{
	    this.field = field;
	}	

        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException 
	{

	    if (str == null) {
		return;
	    }
	
	    char[] s = str.toCharArray();
	
	    // Each character is checked and inserted on its own, so pasted letters are left out.
	    for(int i=0;i<s.length;i++)
		{
		    char ch = s[i];
		
		    /* if negative numbers are allowed, a minus sign is inserted */
		    if (ch == '-' && field.canBeNegative == true) 
			{
			    // offs advances only for accepted characters, so each kept character lands right
			    // after the previous one.
			    super.insertString(offs++, String.valueOf(ch), a);
			    continue;
			}
		
		    /* in float mode a period or digit is inserted */
		    else if ((ch == '.' || Character.isDigit(ch)) && field.isFloat) 
			{				
			    // Float mode accepts digits here, before the length cap below is reached, so only
			    // integer mode is limited to cols characters.
			    super.insertString(offs++, String.valueOf(ch), a);
			    continue;
			}
		
		    else {

			if (!Character.isDigit(ch)) 
			    {
				/* if not a digit, ring the bell */
				Toolkit.getDefaultToolkit().beep();
				continue;
			    }
			else {

			    /* if length greater than allowable cols */

			    if (field.cols > 0 && getLength() > field.cols - 1 ) 
				{
				    Toolkit.getDefaultToolkit().beep();
				    return;
				}
			}

			super.insertString(offs++, String.valueOf(ch), a);
		    }
		}
	}
    }  // end NumericDocument
} // end NumericTextField
