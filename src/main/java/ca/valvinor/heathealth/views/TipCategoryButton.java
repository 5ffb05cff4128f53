/*
 * Shows a title and an icon read from the XML attributes of the TipCategoryButton styleable.
 * initializeView reads the attributes first, then inflates the layout and applies the two values
 * to its label and image. When there are no attributes, as with the one-argument constructor, both
 * stay null.
 */
package ca.valvinor.heathealth.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ca.valvinor.heathealth.R;

public class TipCategoryButton extends FrameLayout {
	
	private String _title;
	private Drawable _icon;

	private TextView _titleLabel;
	private ImageView _imageView;
	
	public TipCategoryButton(Context context) {
		super(context);
		
		initializeView(context, null);
	}

	public TipCategoryButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initializeView(context, attrs);
	}

	public TipCategoryButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		initializeView(context, attrs);
	}
	
	private void initializeView(Context context, AttributeSet attributeSet) {
		if (attributeSet != null) {
			// The two zero arguments mean no default style attribute and no default style
			// resource.
			TypedArray attributes = context.getTheme().obtainStyledAttributes(
				attributeSet,
				R.styleable.TipCategoryButton,
				0, 0);
			
			// Recycling in finally returns the TypedArray even if a read throws.
			try {
				// The indices are positions in the generated R.styleable.TipCategoryButton array.
				_title = attributes.getString(R.styleable.TipCategoryButton_title);
				_icon = attributes.getDrawable(R.styleable.TipCategoryButton_icon);
			} finally {
				attributes.recycle();
			}
		}
		
		View tipCategoryButton = View.inflate(getContext(), R.layout.tip_category_button, this);
		_titleLabel = (TextView)tipCategoryButton.findViewById(R.id.titleLabel);
		_imageView = (ImageView)tipCategoryButton.findViewById(R.id.imageIcon);
		
		// A null icon leaves the image view empty.
		_imageView.setImageDrawable(_icon);
		
		_titleLabel.setText(_title);
	}
}
