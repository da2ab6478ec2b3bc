/*
 * Shows one product's details, lets the user pick size, crust, quantity and dips, and adds the
 * chosen variant to a basket. onCreateView reads the Product from the arguments, hides every
 * choice control, wires the click listeners, shows the host's request dialog and asks
 * ProductRepository for the full product group. getProductByCodeFinished then fills the views and
 * reveals the controls. Each click updates the selection held in mProductGroup (amount, size code,
 * flavor code, product code, price) and redraws the total through populatePrice. Adding goes to
 * the online basket through BasketRepository when the user has a token, or to the local Basket
 * when only a store id is set, and both paths end in addProductToBasketFinished.
 */
package com.belderel.dominospizza.view.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.tagmanager.DataLayer;
import com.google.tagmanager.TagManager;
import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.Basket;
import com.belderel.dominospizza.businesslogic.BasketManager;
import com.belderel.dominospizza.businesslogic.Flavor;
import com.belderel.dominospizza.businesslogic.Product;
import com.belderel.dominospizza.businesslogic.ProductGroup;
import com.belderel.dominospizza.businesslogic.SizeObject;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.businesslogic.Utilities;
import com.belderel.dominospizza.core.Settings;
import com.belderel.dominospizza.dataaccess.BasketRepository;
import com.belderel.dominospizza.dataaccess.ProductRepository;
import com.belderel.dominospizza.interfaces.OnAddProductToBasketFinishedListener;
import com.belderel.dominospizza.interfaces.OnGetProductByCodeFinishedFinishedListener;
import com.belderel.dominospizza.ui.ImageAdapter;
import com.belderel.dominospizza.view.activity.BaseActivity;
import com.belderel.dominospizza.view.activity.MainActivity_smartphones;
import com.belderel.dominospizza.view.activity.MainListActivity;

/**
 * The fragment is the click listener for every button it wires, and the callback target for both
 * the product lookup and the online basket add.
 */
public class ProductDetailsFragment extends Fragment implements
        View.OnClickListener,
        OnGetProductByCodeFinishedFinishedListener,
        OnAddProductToBasketFinishedListener {

    private RadioButton mThinCrustRadioButton;
    private ProductRepository mProductRepository;
    private BasketRepository mBasketRepository;
    /**
     * Holds the loaded group and the user's current choice within it, plus the related dips. It
     * stays null until getProductByCodeFinished runs, and the controls whose handlers read it are
     * hidden until then.
     */
    private ProductGroup mProductGroup;
    private RadioButton mThickCrustRadioButton;
    private RadioButton mHotDogRadioButton;
    private RadioButton mCheeseRadioButton;
    private RadioButton mTortillaRadioButton;

    private ImageView mProductImageView;
    private TextView mProductNameTextView;
    private TextView mProductDescriptionTextView;

    private RadioButton mSizeSmallRadioButton;
    private RadioButton mSizeMediumRadioButton;
    private RadioButton mSizeLargeRadioButton;

    private TextView mPriceNameTextView;
    private TextView mPriceAmmountTextView;
    private TextView mQuantityChoiceTextView;
    private Button mQuantityPlusButton;
    private Button mQuantityMinusButton;


    private TextView mCrustTextView;
    private TextView mSizeTextView;


    private Button mDipsButton;

    private View mDipsLayout;
    private Button mAddButton;
    /**
     * Mirrors the amount shown on screen. It starts at 0 and is replaced by the group's amount
     * once loading finishes; after that the buttons only decrement above 1 and only increment
     * below Settings.maxItemsToOrder.
     */
    private int mQuantity = 0;
    /**
     * Of this product only the category code and the code are read: the category decides whether
     * pizza controls appear, and the code is what is fetched.
     */
    private Product mProduct;

    public ProductDetailsFragment() {
    }

    /**
     * onCreateView reads the product's category and code from the arguments set here, so this
     * constructor must be used. The system keeps the arguments when it recreates the fragment with
     * the empty constructor.
     */
    public ProductDetailsFragment(Product product) {
        // The key "product" must match the one read back in onCreateView.
        Bundle args = new Bundle();
        args.putSerializable("product", product);
        setArguments(args);
    }

    /**
     * Writes into mProductGroup, so it can only run after getProductByCodeFinished has set it.
     * populatePrice adds the price of every related product marked selected.
     */
    public void setRelatedProducts(Product[] relatedProducts){
        mProductGroup.setRelatedProducts(relatedProducts);
    }


    /**
     * Builds the view in a waiting state and starts the product request. The data arrives later
     * through getProductByCodeFinished.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
//GoogleAnalytics Tracking
        EasyTracker.getInstance(getActivity()).activityStart(getActivity());

//Google Tag Manager
        TagManager mTagManager;

        // Pushes a "screenVisible" event onto the Tag Manager data layer, naming this screen by a
        // string resource.
        mTagManager = TagManager.getInstance(getActivity());

// To get access to the datalayer
        DataLayer mDataLayer = mTagManager.getDataLayer();

// Use DataLayer method to push event
        mDataLayer.push(DataLayer.mapOf("event",
                "screenVisible", "screenName",
                this.getString(R.string.tagProductDescription)));
//--------------------------------------------------------------
        View rootView = inflater.inflate(R.layout.fragment_product_details,
                container, false);

        // The layout must contain every id looked up below, or the later visibility calls fail on
        // a null view.
        mProductImageView = (ImageView) rootView.findViewById(R.id.productImageView);
        mProductNameTextView = (TextView) rootView.findViewById(R.id.productNameTextView);
        mProductDescriptionTextView = (TextView) rootView.findViewById(R.id.productDescriptionTextView);

        mThinCrustRadioButton = (RadioButton) rootView.findViewById(R.id.thinCrustRadioButton);
        mThickCrustRadioButton = (RadioButton) rootView.findViewById(R.id.thickCrustRadioButton);
        mHotDogRadioButton = (RadioButton) rootView.findViewById(R.id.hotDogRadioButton);
        mCheeseRadioButton = (RadioButton) rootView.findViewById(R.id.cheeseCrustRadioButton);
        mTortillaRadioButton = (RadioButton) rootView.findViewById(R.id.tortillaCrustRadioButton);


        mSizeSmallRadioButton = (RadioButton) rootView.findViewById(R.id.sizeSmall);
        mSizeMediumRadioButton = (RadioButton) rootView.findViewById(R.id.sizeMedium);
        mSizeLargeRadioButton = (RadioButton) rootView.findViewById(R.id.sizeLarge);

        mPriceNameTextView = (TextView) rootView.findViewById(R.id.priceNameTextView);
        mPriceAmmountTextView = (TextView) rootView.findViewById(R.id.priceAmmountTextView);
        mQuantityChoiceTextView = (TextView) rootView.findViewById(R.id.quantityChoiceTextView);
        mQuantityPlusButton = (Button) rootView.findViewById(R.id.quantityPlusButton);
        mQuantityMinusButton = (Button) rootView.findViewById(R.id.quantityMinusButton);
        mAddButton = (Button) rootView.findViewById(R.id.addButton);

        mDipsButton = (Button) rootView.findViewById(R.id.dipsButton);


        mCrustTextView = (TextView) rootView.findViewById(R.id.crustTextView);
        mSizeTextView = (TextView) rootView.findViewById(R.id.sizeTextView);

        mDipsLayout = rootView.findViewById(R.id.dipsLayout);

        /*
         * prepare the view
         */
        // hide the radio groups
        mThinCrustRadioButton.setVisibility(View.GONE);
        // Every choice control starts hidden, so nothing that reads mProductGroup can be clicked
        // before the product has loaded.
        mThickCrustRadioButton.setVisibility(View.GONE);
        mHotDogRadioButton.setVisibility(View.GONE);
        mCheeseRadioButton.setVisibility(View.GONE);
        mTortillaRadioButton.setVisibility(View.GONE);


        // Size buttons stay hidden until the size codes are known.
        mSizeSmallRadioButton.setVisibility(View.GONE);
        mSizeMediumRadioButton.setVisibility(View.GONE);
        mSizeLargeRadioButton.setVisibility(View.GONE);

        // Quantity and add buttons are hidden for every category until the repository callback
        // reveals them.
        mQuantityPlusButton.setVisibility(View.GONE);
        mQuantityMinusButton.setVisibility(View.GONE);
        mAddButton.setVisibility(View.GONE);

        mDipsButton.setVisibility(View.GONE);
        // The argument is read before the category check below. Without arguments set through the
        // one-argument constructor, getArguments() is null here.
        mProduct = (Product) getArguments().getSerializable("product");
        // For non-pizza products the radio buttons are already hidden, so the step that takes
        // effect is hiding the crust and size labels. Only pizza gets size, crust and dips
        // listeners.
        if (!mProduct.getCategoryCode().equals("Pizza")) {
            mSizeSmallRadioButton.setVisibility(View.GONE);
            mSizeMediumRadioButton.setVisibility(View.GONE);
            mSizeLargeRadioButton.setVisibility(View.GONE);

            mThinCrustRadioButton.setVisibility(View.GONE);
            mThickCrustRadioButton.setVisibility(View.GONE);
            mHotDogRadioButton.setVisibility(View.GONE);
            mCheeseRadioButton.setVisibility(View.GONE);
            mTortillaRadioButton.setVisibility(View.GONE);

            mCrustTextView.setVisibility(View.GONE);
            mSizeTextView.setVisibility(View.GONE);
        } else
            /*
             * set the button listeners
             */ {
            // The dips button gets a listener here but stays hidden until the product has loaded.
            mDipsButton.setOnClickListener(this);


            mSizeSmallRadioButton.setOnClickListener(this);
            mSizeMediumRadioButton.setOnClickListener(this);
            mSizeLargeRadioButton.setOnClickListener(this);

            mThinCrustRadioButton.setOnClickListener(this);
            mThickCrustRadioButton.setOnClickListener(this);
            mHotDogRadioButton.setOnClickListener(this);
            mCheeseRadioButton.setOnClickListener(this);
            mTortillaRadioButton.setOnClickListener(this);
        }
        //Hide dips-layout
        mDipsLayout.setVisibility(View.GONE);


        // The quantity and add listeners are wired for all categories, unlike the pizza-only ones
        // above.
        mQuantityPlusButton.setOnClickListener(this);
        mQuantityMinusButton.setOnClickListener(this);

        mAddButton.setOnClickListener(this);

        // The host must be either a BaseActivity or a MainListActivity; any other host fails on
        // the cast. The same two-way check recurs in the callbacks below.
        if (getActivity() instanceof BaseActivity)
            ((BaseActivity) getActivity()).showRequestDialog();
        else
            ((MainListActivity) getActivity()).showRequestDialog();

        /*
         * get the user
         */
        User user = User.getUserinstance();

        /*
         * get the product code
         */
        String code = mProduct.getCode();

        /*
         * set up the repository
         */
        mProductRepository = new ProductRepository(this);

        /*
         * issue the get
         */
        mProductRepository.getProduct(user, code);

        // The view is returned still empty; the text, image and prices are filled in when the
        // repository calls back.
        return rootView;
    }

    // // Get product for code finished (product)
    @Override
    public void getProductByCodeFinished(ProductGroup productGroup) {
        // The callback can arrive after the fragment has left its activity. Returning on null
        // avoids touching a host that is gone.
        if (getActivity() == null)
            return;
        // dismiss the request dialog
        if (getActivity() instanceof BaseActivity)
            ((BaseActivity) getActivity()).mRequestDialog.dismiss();
        else //instanceof MainListActivity
            ((MainListActivity) getActivity()).mRequestDialog.dismiss();

        // Pizza controls are revealed only for the pizza category, matching the listeners wired in
        // onCreateView.
        if (mProduct.getCategoryCode().equals("Pizza")) {
            mSizeSmallRadioButton.setVisibility(View.VISIBLE);
            mSizeMediumRadioButton.setVisibility(View.VISIBLE);
            mSizeLargeRadioButton.setVisibility(View.VISIBLE);

            mThinCrustRadioButton.setVisibility(View.VISIBLE);
            mThickCrustRadioButton.setVisibility(View.VISIBLE);
            mHotDogRadioButton.setVisibility(View.VISIBLE);
            mCheeseRadioButton.setVisibility(View.VISIBLE);
            mTortillaRadioButton.setVisibility(View.VISIBLE);
            mDipsButton.setVisibility((View.VISIBLE));
        }
        // Quantity and add controls are revealed for every category once data exists.
        mQuantityPlusButton.setVisibility(View.VISIBLE);
        mQuantityMinusButton.setVisibility(View.VISIBLE);
        mAddButton.setVisibility(View.VISIBLE);

        /*
         * display the product
         */
        mProductGroup = productGroup;

		/*
         * name
		 */
        mProductNameTextView.setText(mProductGroup.getProductName());

		/*
		 * price
		 */

        mPriceNameTextView.setText(R.string.priceItemList);

        // Shows the group's price as it arrives. The quantity and any selected dips only enter the
        // total once populatePrice runs after a click.
        mPriceAmmountTextView.setText(Utilities.convertFloatToMoneyString(
                mProductGroup.getPrice()));

		/*
		 * quantity
		 */
        mQuantityChoiceTextView.setText(Integer.valueOf(
                mProductGroup.getAmount()).toString());
        // Keeps the counter in step with the group, so the first plus or minus starts from the
        // loaded amount.
        mQuantity = mProductGroup.getAmount();

		/*
         * description
		 * this is in HTML
		 */
        String productDescriptionString = mProductGroup.getProductDescription();

        // The literal text "null" is treated as no description and shown as empty. Anything else
        // is rendered as HTML.
        if (productDescriptionString.equals("null"))
            mProductDescriptionTextView.setText("");
        else
            mProductDescriptionTextView.setText(
                    Html.fromHtml(productDescriptionString));

		/*
		 * image
		 */
        ImageAdapter mImageAdapter = new ImageAdapter(getActivity());

        // The image is loaded from the group's URL into the view by ImageAdapter. The size and
        // crust buttons are set up only when the group carries those code arrays.
        mImageAdapter.displayImage(mProductGroup.getImageUrl(), mProductImageView);

		/*
		 * sizes
		 */
        if (mProductGroup.getSizeCodes() != null)
            Utilities.setUpRadioGroupForSize(mProductGroup, mSizeSmallRadioButton,
                    mSizeMediumRadioButton, mSizeLargeRadioButton);

		/*
		 * flavors
		 */
        if (mProductGroup.getFlavorCodes() != null)
            Utilities.setUpRadioGroupForFlavor(mProductGroup, mThinCrustRadioButton,
                    mThickCrustRadioButton, mHotDogRadioButton, mCheeseRadioButton, mTortillaRadioButton);

    }

    /**
     * Dispatches on the id of the clicked view. Each branch changes the selection in mProductGroup
     * or opens another screen.
     */
    @Override
    public void onClick(View v) {

        // Fresh objects are made on every click; they only carry the chosen code to onSizeUpdate
        // or onFlavorUpdate.
        SizeObject size = new SizeObject();
        Flavor flavor = new Flavor();

        switch (v.getId()) {

            // Minus never goes below 1. For example, 3 becomes 2 and 1 stays 1, but the total is
            // re-priced either way.
            case R.id.quantityMinusButton:

                if (mQuantity > 1)
                    mQuantity--;

                mQuantityChoiceTextView.setText(Integer.valueOf(
                        mQuantity).toString());

                onUpdateAmount(mQuantity);

                break;

            case R.id.quantityPlusButton:

                // Plus is capped at Settings.maxItemsToOrder, so at the cap the click only redraws
                // the same number.
                if (mQuantity < Settings.maxItemsToOrder)
                    mQuantity++;

                mQuantityChoiceTextView.setText(Integer.valueOf(
                        mQuantity).toString());

                onUpdateAmount(mQuantity);

                break;

            // Buttons map to fixed indexes of getSizeCodes(): small 2, medium 1, large 0. So at
            // least three size codes are required, ordered from largest to smallest.
            case R.id.sizeSmall:

                size.setCode(mProductGroup.getSizeCodes()[2].getCode());
                onSizeUpdate(size);
                break;

            case R.id.sizeMedium:
                size.setCode(mProductGroup.getSizeCodes()[1].getCode());
                onSizeUpdate(size);
                break;

            case R.id.sizeLarge:

                size.setCode(mProductGroup.getSizeCodes()[0].getCode());
                onSizeUpdate(size);
                break;

            // Crust buttons map to fixed indexes of getFlavorCodes(): thick 0, thin 1, hot dog 2,
            // cheese 3, tortilla 4. Tapping tortilla therefore needs five flavor codes.
            case R.id.thinCrustRadioButton:

                flavor.setCode(mProductGroup.getFlavorCodes()[1].getCode());
                onFlavorUpdate(flavor);
                break;

            case R.id.thickCrustRadioButton:

                flavor.setCode(mProductGroup.getFlavorCodes()[0].getCode());
                onFlavorUpdate(flavor);
                break;

            case R.id.hotDogRadioButton:

                flavor.setCode(mProductGroup.getFlavorCodes()[2].getCode());
                onFlavorUpdate(flavor);
                break;
            case R.id.cheeseCrustRadioButton:

                flavor.setCode(mProductGroup.getFlavorCodes()[3].getCode());
                onFlavorUpdate(flavor);
                break;

            case R.id.tortillaCrustRadioButton:

                flavor.setCode(mProductGroup.getFlavorCodes()[4].getCode());
                onFlavorUpdate(flavor);

                break;

            // Opens the dip list over the detail container, passing the related products under the
            // key "dips". Because the transaction goes on the back stack, Back returns here.
            case R.id.dipsButton:
                Fragment dipListFragment = new DipListFragment();
                Bundle args = new Bundle();
                args.putSerializable("dips", mProductGroup.getRelatedProducts());
                dipListFragment.setArguments(args);

                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.beginTransaction()
                        .add(R.id.main_detail_container, dipListFragment, "dipListFragment")
                        .addToBackStack("dipListFragment")
                        .commit();
                break;

            // A non-empty token counts as logged in. The online path updates the host's basket
            // counter with the group's amount before the add request is sent.
            case R.id.addButton:
                if (User.getUserinstance() != null &&
                        User.getUserinstance().getToken() != null &&
                        User.getUserinstance().getToken().length() > 0) {
                    /*
                     * logged-in user: add to the online basket
                     */
                    if (getActivity() instanceof BaseActivity) {
                        ((BaseActivity) getActivity()).showRequestDialog();
                        ((BaseActivity) getActivity()).
                                updateQuantityOfProductsInOnlineBasket(mProductGroup.getAmount());
                    } else {
                        ((MainListActivity) getActivity()).showRequestDialog();
                        ((MainListActivity) getActivity()).
                                updateQuantityOfProductsInOnlineBasket(mProductGroup.getAmount());
                    }
                    // A new repository is made per add. The result returns through
                    // addProductToBasketFinished, which dismisses the dialog shown just above.
                    mBasketRepository = new BasketRepository(this);
                    User user = User.getUserinstance();
                    mBasketRepository.addProductToBasket(mProductGroup, user);
                } else if (User.getUserinstance() != null &&
                        User.getUserinstance().getStoreId() != null &&
                        User.getUserinstance().getStoreId().length() > 0) {

                    // Without a token but with a store id, the group is wrapped in a one-element
                    // array and added to the shared Basket. If neither token nor store id is set,
                    // the click does nothing.
                    BasketManager mBasketManager = new BasketManager();
                    ProductGroup[] products = new ProductGroup[1];
                    products[0] = mProductGroup;
                    mBasketManager.addProductGroups(products, Basket.getBasketInstance());
                    if (getActivity() instanceof MainActivity_smartphones)
                        ((MainActivity_smartphones) getActivity()).refreshQuantityOfProductsInOfflineBasket();
                    else
                        ((MainListActivity) getActivity()).refreshQuantityOfProductsInOfflineBasket();

                    // The local add needs no network, so the finish callback is called directly to
                    // run the same host update as the online path.
                    this.addProductToBasketFinished();
                }
                break;
            default:
                break;

        } // end switch
    } //end OnClick

    /**
     * Stores the new amount in the group and redraws the total with that amount.
     */
    private void onUpdateAmount(int ammount) {

        /*
         * set the amount in the product
         */
        mProductGroup.setAmount(ammount);

		/*
		 * update the price
		 */
        populatePrice(ammount);
    }

    // // User selected a size; pick the product with that size and the current flavor
    public void onSizeUpdate(SizeObject size) {
        /*
         * loop over the products
         */
        for (int i = 0; i < mProductGroup.getProducts().length; i++) {

            /*
             * shortcut
             */
            Product product = mProductGroup.getProducts()[i];

            /*
             * check for the size and with the same flavor
             */
            if (product.getSizeCode().equals(size.getCode()) &&
                    product.getFlavorCode().equals(mProductGroup.getFlavorCode())) {

                // The first product matching the chosen size and the current flavor is marked
                // selected, and its price, size code and code become the group's. The crust
                // buttons are then refreshed. If nothing matches, the selection stays as it was.
                product.setSelected(true);

                /*
                 * set the price
                 */
                mProductGroup.setPrice(product.getPrice());

                /*
                 * set the size code
                 */
                mProductGroup.setSizeCode(product.getSizeCode());

                /*
                 * set the product
                 */
                mProductGroup.setProductCode(product.getCode());

                /*
                 * update the radio groups based on the user's selection
                 */
                Utilities.updateRadioGroupForFlavor(mProductGroup,
                        mThinCrustRadioButton, mThickCrustRadioButton,
                        mHotDogRadioButton, mCheeseRadioButton, mTortillaRadioButton);

                /*
                 * update the price
                 */
                populatePrice(mQuantity);

                // Stops at the first match so only one product drives the price.
                break;

            } //end if
        } // end for
    }

    // User selected a flavor; pick the product with that flavor and the current size
    public void onFlavorUpdate(Flavor flavor) {
        /*
         * loop over the products
         */
        for (int i = 0; i < mProductGroup.getProducts().length; i++) {

            /*
             * shortcut
             */
            Product product = mProductGroup.getProducts()[i];

            /*
             * check for the flavor and with the same size
             */
            if (product.getFlavorCode().equals(flavor.getCode()) &&
                    product.getSizeCode().equals(mProductGroup.getSizeCode())) {

                // Mirrors onSizeUpdate: it matches on the chosen flavor with the current size,
                // then refreshes the size buttons instead of the crust buttons.
                product.setSelected(true);

                /*
                 * set the price
                 */
                mProductGroup.setPrice(product.getPrice());

                /*
                 * set the flavor code
                 */

                mProductGroup.setFlavorCode(product.getFlavorCode());

                /*
                 * set the product
                 */
                mProductGroup.setProductCode(product.getCode());

                /*
                 * update the radio groups based on the user's selection
                 */
                Utilities.updateRadioGroupForSize(mProductGroup, mSizeSmallRadioButton,
                        mSizeMediumRadioButton, mSizeLargeRadioButton);

                /*
                 * update the price
                 */
                populatePrice(mQuantity);

                // Stops at the first match; when no product has that flavor and size, nothing
                // changes.
                break;

            } //end if
        } // end for
    }

    /**
     * Multiplies the unit price by the amount and adds each selected dip once, not per item. For
     * example, an amount of 2 at 25.50 with one selected dip at 3.00 gives 54.00.
     */
    public void populatePrice(int amount) {
        float dipsPrice = 0;
        if (mProductGroup.getRelatedProducts() != null &&
                mProductGroup.getRelatedProducts().length > 0) {
            for (int i = 0; i < mProductGroup.getRelatedProducts().length; i++)
                if (mProductGroup.getRelatedProducts()[i].getSelected())
                    dipsPrice += mProductGroup.getRelatedProducts()[i].getPrice();
        }
        float newPrice = (amount * mProductGroup.getPrice()) + dipsPrice;
        mPriceAmmountTextView.setText(Utilities.convertFloatToMoneyString(newPrice));
    }

    /**
     * Uses the current on-screen quantity.
     */
    public void populatePrice() {
        populatePrice(mQuantity);
    }

    // // called when the product has been added to the basket
    @Override
    public void addProductToBasketFinished() {
        // Returns early when the fragment is no longer attached. Otherwise it dismisses the
        // request dialog and tells the host a product was added, so the host can refresh its
        // basket count.
        if (getActivity() == null)
            return;
        /*
         * dismiss the request dialog
         */
        if (getActivity() instanceof BaseActivity)
            ((BaseActivity) getActivity()).mRequestDialog.dismiss();
        else
            ((MainListActivity) getActivity()).mRequestDialog.dismiss();

		/*
		 * update the quantity of products in the basket
		 */
        if (getActivity() instanceof BaseActivity)
            ((BaseActivity) getActivity()).onProductAddedtoBasket();
        else
            ((MainListActivity) getActivity()).onProductAddedtoBasket();
    }

    /**
     * The list fragment removes its item listener when it opens this screen. On pause this finds
     * it by the tag "PL Fragment" and turns that listener back on. If no fragment has that tag,
     * nothing happens.
     */
    @Override
    public void onPause() {
        super.onPause();

		/*
		 * get the product list fragment
		 */
        Fragment fragment =
                getFragmentManager().findFragmentByTag("PL Fragment");

        if (fragment instanceof ProductListFragment) {

			/*
			 * tell the product list fragment to reset the item listener
			 */
            ((ProductListFragment) fragment).setOnItemClickListenerOnThisFragment();
        }
    }

    // pairs with activityStart in onCreateView
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EasyTracker.getInstance(getActivity()).activityStop(getActivity());
    }
}
