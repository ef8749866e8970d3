/*
 * Defines the content provider's public contract: its authority, the URI shapes for each kind of
 * row, MIME types, column names, and static converters between cursor rows, ContentValues and
 * domain objects. Each nested entity class builds its URIs by appending one path segment, and
 * sometimes an id segment, to the shared CONTENT_URI, and reads an id back from path segment 1.
 * Its to... methods read columns by name from a cursor already positioned on a row, and its
 * toValues method, where present, writes the matching columns for an insert or update. Dates are
 * kept either as ISO 8601 text through stringToDate and dateToString or as milliseconds since the
 * epoch through Date.getTime. Every entity class also mixes in BaseColumns and the _updated sync
 * column.
 */
package za.co.lannelor.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.text.ParseException;
import java.util.Date;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.ApplicationChecksum;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.Entitlement;
import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Product;
import za.co.lannelor.util.GooglePrice;
import za.co.lannelor.util.LocaleUtils;

/**
 * The public interface for the Lannelor content provider
 * 
 */
public class LannelorContract
{
	/**
	 * Query parameter name that marks a request as coming from the sync adapter.
	 * addCallerIsSyncAdapterParameter sets it to "true" and hasCallerIsSyncAdapterParameter tests
	 * for exactly that value.
	 */
	private static final String				CALLER_IS_SYNC_ADAPTER	= "_is_sync_adapter";
	/**
	 * The authority for this app's content provider
	 */
	public static final String				AUTHORITY				= "za.co.lannelor.clinicalteacher.provider";
	
	/**
	 * The Uri for the content provider
	 */
	private static final Uri				CONTENT_URI				= Uri.parse("content://" + AUTHORITY);
	
	/**
	 * The path for products
	 */
	public static final String				PATH_PRODUCTS			= "product";
	
	/**
	 * The path for products in the library
	 */
	public static final String				PATH_PRODUCTS_LIBRARY	= "library";
	
	/**
	 * The path for products in the reading list
	 */
	public static final String				PATH_PRODUCTS_READING	= "reading";
	
	/**
	 * The path for products in the entitled list
	 */
	public static final String				PATH_PRODUCTS_ENTITLED	= "entitled";
	
	/**
	 * The path for users
	 */
	public static final String				PATH_USERS				= "user";
	
	/**
	 * The path for user entitlements
	 */
	public static final String				PATH_USER_ENTITLEMENTS	= "entitlements";
	
	/**
	 * The path for user library items
	 */
	public static final String				PATH_USER_LIBRARY		= "userlibrary";
	
	/**
	 * The path for application checksum items
	 */
	public static final String				PATH_APPLICATION_CHECKSUMS			= "checksums";

	/**
	 * The path for google products
	 */
	public static final String				PATH_GOOGLE_PRODUCTS	= "googleproduct";

	/**
	 * The path for licence keys
	 */
	public static final String				PATH_LICENCE_KEY		= "licencekey";

	/**
	 * The value for an unknown updated value
	 */
	public static final long				UPDATED_UNKNOWN			= -1;
	
	/**
	 * The value for a never updated value
	 */
	public static final long				UPDATED_NEVER			= -2;

	/**
	 * Mixed into every entity class so that each table carries the _updated column. It is private,
	 * so outside code reaches UPDATED only through the public entity classes.
	 */
	private interface SyncColumns
	{
		/**
		 * Stored as a long; the converters copy it with getLong and getUpdated/setUpdated on
		 * products, checksums, entitlements and library items.
		 */
		String	UPDATED	= "_updated";
	}

	/**
	 * Columns of the licence key table. LicenceKeys reads and writes EXPIRES as milliseconds since
	 * the epoch, not as text.
	 */
	interface LicenceKeyColumns
	{
		/** Type: INTEGER */
		String	USER_ID			= "USER_ID";
		
		/** Type: INTEGER */
		String	PRODUCT_ID		= "PRODUCT_ID";

		/** Type: TEXT */
		String	LICENCE_KEY		= "LICENCE_KEY";

		/** Type: INTEGER */
		String	EXPIRES			= "EXPIRES";
	}

	/**
	 * Columns of the store price table. GoogleProducts.toGooglePrice reads PRICE_VALUE, PRICE_TEXT
	 * and CURRENCY from these.
	 */
	interface GoogleProductColumns
	{
		/** Type: TEXT */
		String	IAP_ID			= "IAP_ID";

		/** Type: REAL */
		String	PRICE_VALUE		= "PRICE_VALUE";

		/** Type: TEXT */
		String	PRICE_TEXT		= "PRICE_TEXT";

		/** Type: TEXT */
		String	CURRENCY		= "CURRENCY";

		/** Type: TEXT */
		String	PRODUCT_NAME	= "PRODUCT_NAME";
	}
	
	/**
	 * Column names here are lower case, unlike the other tables. getDefaultLibrarySortOrder
	 * prefixes them with the table name products. PUBLICATION_DATE and LAST_MODIFIED hold ISO 8601
	 * text written by dateToString.
	 */
	interface ProductColumns
	{
		
		/** Type: INTEGER */
		String	PRODUCT_ID						= "product_id";
		
		/** Type: TEXT */
		String	PRODUCT_NAME					= "product_name";
		
		/** Type: TEXT */
		String	PRODUCT_TITLE					= "title";
		
		/** Type: TEXT */
		String	PRODUCT_REFERENCE_CODE			= "reference_code";
		
		/** Type: TEXT */
		String	PRODUCT_DESC					= "description";
		
		/** Type: TEXT */
		String	PRODUCT_HASH					= "download_hash";
		
		/** Type: INTEGER */
		String	PRODUCT_DOWNLOAD_SIZE			= "download_size";
		
		/** Type: TEXT */
		String	PRODUCT_IMAGE_URL				= "product_image_url";
		
		/** Type: TEXT */
		String	PRODUCT_DOWNLOAD_URL			= "product_download_url";
		
		/** Type: TEXT */
		String	DOCUMENT_TYPE					= "document_type";
		
		/** Type: TEXT */
		String	MAGAZINE_TYPE					= "magazine_type";
		
		/** Type: BOOLEAN */
		String	PAID_PRODUCT					= "paid_product";
		
		/** Type: REAL */
		String	PRICE							= "price";
		
		/** Type: BOOLEAN */
		String	DOUBLE_PAGE_MODE_ON_FIRST_PAGE	= "double_page_mode_on_first_page";
		
		/** Type: TEXT */
		String	PRODUCT_COPYRIGHT				= "copyright";
		
		/** Type: INTEGER */
		String	PRODUCT_DOWNLOAD_STATUS			= "download_status";
		
		/** Type: TEXT */
		String	AUTHORS							= "authors";
		
		/** Type: TEXT */
		String	PUBLISHER						= "publisher";
		
		/** Type: TEXT */
		String	LANGUAGE						= "language";
		
		/** Type: TEXT */
		String	EDITION							= "edition";
		
		/** Type: INTEGER */
		String	PRINT_LENGTH					= "print_length";
		
		/** Type: TEXT */
		String	CATEGORY						= "category";
		
		/** Type: TEXT */
		String	PUBLICATION_DATE				= "publication_date";
		
		/** Type: TEXT */
		String	LAST_MODIFIED					= "last_modified";

		/** Type: TEXT */
		String	IAP_ID						= "iap_id";
		
	}
	
	/**
	 * Columns of the checksum table, one row per user, with fifteen text values keyed by USER_ID.
	 */
	interface ApplicationCheckSumColumns
	{
		/** Type: INTEGER */
		String				USER_ID	= "USER_ID";
		
		/** Type: TEXT */
		String				CHECK_1		= "CHECK_1";
		
		/**
		 * CHECK_2 through CHECK_15 are text like CHECK_1; each maps one to one onto the numbered
		 * getter and setter in ApplicationCheckSums.
		 */
		String				CHECK_2		= "CHECK_2";
		
		String				CHECK_3		= "CHECK_3";
		
		String				CHECK_4		= "CHECK_4";
		
		String				CHECK_5		= "CHECK_5";
		
		String				CHECK_6		= "CHECK_6";
		
		String				CHECK_7		= "CHECK_7";
		
		String				CHECK_8		= "CHECK_8";
		
		String				CHECK_9		= "CHECK_9";
		
		String				CHECK_10	= "CHECK_10";
		
		String				CHECK_11	= "CHECK_11";
		
		String				CHECK_12	= "CHECK_12";
		
		String				CHECK_13	= "CHECK_13";
		
		String				CHECK_14	= "CHECK_14";
		
		String				CHECK_15	= "CHECK_15";
	}
	
	/**
	 * Columns of the entitlement table. Entitlements reads and writes DATE_CREATED as milliseconds
	 * since the epoch with getLong and getTime.
	 */
	interface EntitlementColumns
	{
		
		/** Type: INTEGER */
		String	USER_ID			= "USER_ID";
		
		/** Type: TEXT */
		String	PRODUCT_NAME	= "PRODUCT_NAME";
		
		/** Type: TEXT */
		String	DATE_CREATED	= "DATE_CREATED";
	}
	
	/**
	 * Columns of the user library table. IMAGE_URL and DOWNLOAD_URL map to column names with a
	 * PRODUCT_ prefix, so code must use the constants rather than their field names as column
	 * names.
	 */
	interface UserLibraryColumns
	{
		/** Type: INTEGER */
		String	USER_ID				= "USER_ID";
		
		/** Type: TEXT */
		String	LABEL				= "LABEL";
		
		/** Type: TEXT */
		String	FILE_PATH			= "FILE_PATH";
		
		/** Type: TEXT */
		String	IMAGE_URL			= "PRODUCT_IMAGE_URL";
		
		/** Type: TEXT */
		String	DOWNLOAD_URL		= "PRODUCT_DOWNLOAD_URL";
		
		/** Type: INTEGER */
		String	DOWNLOAD_SIZE		= "DOWNLOAD_SIZE";
		
		/** Type: INTEGER */
		String	DOWNLOAD_ID			= "DOWNLOAD_ID";
		
		/** Type: INTEGER */
		String	ENTITLEMENT_ID		= "ENTITLEMENT_ID";
		
		/** Type: INTEGER */
		String	PRODUCT_ID			= "PRODUCT_ID";
		
		/** Type: TEXT */
		String	STATUS				= "STATUS";
		
		/** Type: TEXT */
		String	DATE_CREATED		= "DATE_CREATED";
		
		/** Type: BOOLEAN */
		String	ENCRYPTED			= "ENCRYPTED";
		
		/** Type: TEXT */
		String	PACKAGE_NAME		= "PACKAGE_NAME";
		
		/** Type: INTEGER */
		String	PACKAGE_VERSION_CODE= "PACKAGE_VERSION_CODE";
		
		/** Type: TEXT */
		String	PACKAGE_VERSION_NAME= "PACKAGE_VERSION_NAME";

		/** Type: INTEGER */
		String  DOWNLOAD_BYTES	 = "DOWNLOAD_BYTES";

		/** Type: INTEGER */
		String  DOWNLOAD_TOTAL_BYTES	 = "DOWNLOAD_TOTAL_BYTES";
		
		/** Type: BOOLEAN */
		String ENTITLED = "ENTITLED";
	}
	
	/**
	 * Columns of the user table. Users keys its item URIs and converters on USER_ID, not on the
	 * _ID row id.
	 */
	interface UsersColumns
	{
		
		/** Type: INTEGER */
		String	USER_ID			= "USER_ID";
		
		/** Type: TEXT */
		String	USERNAME		= "USERNAME";
		
		/** Type: TEXT */
		String	EMAIL			= "EMAIL";
		
		/** Type: TEXT */
		String	FIRST_NAME		= "FIRST_NAME";
		
		/** Type: TEXT */
		String	LAST_NAME		= "LAST_NAME";
		
		/** Type: TEXT */
		String	DATE_CREATED	= "DATE_CREATED";
	}
	
	/**
	 * Turns ISO 8601 text from a product date column back into a Date. It returns null, instead of
	 * throwing, for null, empty or unparseable text, so callers must handle a null date.
	 */
	@Nullable
	public static Date stringToDate(String dateString){
		// Stays null when the input is empty or when parsing fails and the catch block swallows
		// the ParseException.
		Date date = null;
		try {
			// TextUtils.isEmpty treats both null and "" as empty, so neither reaches the parser.
			if (!TextUtils.isEmpty(dateString)){
				// Uses the same shared format object as dateToString, so a date written by
				// dateToString parses back to the same instant, to the precision that format
				// keeps.
				date = LocaleUtils.DATETIME_FORMAT_ISO8601.parse(dateString);
			}
		}catch (ParseException e){
			//Ignore
		}
		return date;
	}

	/**
	 * Inverse of stringToDate for product date columns. A null date gives null text, which
	 * ContentValues stores as SQL NULL. stringToDate then reads that back as null, so a missing
	 * date round-trips as missing.
	 */
	@Nullable
	public static String dateToString(Date date){
		String dateString = null;
		if (date != null) {
			dateString = LocaleUtils.DATETIME_FORMAT_ISO8601.format(date);
		}
		return dateString;
	}
	
	public static Uri addCallerIsSyncAdapterParameter(Uri uri)
	{
		return uri.buildUpon().appendQueryParameter(CALLER_IS_SYNC_ADAPTER, "true").build();
	}
	
	/**
	 * True only for the exact text "true". A missing parameter gives null from getQueryParameter,
	 * which TextUtils.equals treats as unequal, and "TRUE" or "1" also give false.
	 */
	public static boolean hasCallerIsSyncAdapterParameter(Uri uri)
	{
		return TextUtils.equals("true", uri.getQueryParameter(CALLER_IS_SYNC_ADAPTER));
	}

	/**
	 * Contract for store price rows. Its only converter turns a row into a GooglePrice, and it has
	 * no toValues.
	 */
	public static class GoogleProducts implements GoogleProductColumns, SyncColumns, BaseColumns
	{
		/**
		 * MIME type for a collection of rows. The item type below is for a single row, following
		 * the Android vnd.android.cursor dir/item convention.
		 */
		public static final String	CONTENT_TYPE		= "vnd.android.cursor.dir/vnd.lannelor.google.products";
		public static final String	CONTENT_ITEM_TYPE	= "vnd.android.cursor.item/vnd.lannelor.google.products";

		public static Uri buildGoogleProductsUri()
		{
			return CONTENT_URI.buildUpon().appendPath(PATH_GOOGLE_PRODUCTS).build();
		}

		/**
		 * Item URI with the id as decimal text, for example 42 gives .../googleproduct/42.
		 */
		public static Uri buildGoogleProductsItemUri(long productId)
		{
			return CONTENT_URI.buildUpon().appendPath(PATH_GOOGLE_PRODUCTS).appendPath(String.valueOf(productId)).build();
		}

		/**
		 * Returns path segment 1 as a String and leaves parsing to the caller. On the collection
		 * URI there is no segment 1, so get(1) throws IndexOutOfBoundsException.
		 */
		public static String getGoogleProductId(Uri uri)
		{
			return uri.getPathSegments().get(1);
		}

		/**
		 * The cursor must be positioned on a row whose projection includes all three price
		 * columns, because getColumnIndex returns -1 for a column the cursor lacks.
		 */
		public static GooglePrice toGooglePrice(Cursor data)
		{
			return new GooglePrice(data.getDouble(data.getColumnIndex(PRICE_VALUE)),
					data.getString(data.getColumnIndex(PRICE_TEXT)),
					data.getString(data.getColumnIndex(CURRENCY)));
		}
	}

	/**
	 * Contract for licence key rows, addressed as licencekey and licencekey/{id}.
	 */
	public static class LicenceKeys implements LicenceKeyColumns, SyncColumns, BaseColumns
	{
		public static final String	CONTENT_TYPE		= "vnd.android.cursor.dir/vnd.lannelor.licence.key";
		public static final String	CONTENT_ITEM_TYPE	= "vnd.android.cursor.item/vnd.lannelor.licence.key";
		
		public static Uri buildLicenceKeysUri()
		{
			return CONTENT_URI.buildUpon().appendPath(PATH_LICENCE_KEY).build();
		}
		
		/**
		 * For example, id 3 gives .../licencekey/3.
		 */
		public static Uri buildLicenceKeysItemUri(long licenceKeyId)
		{
			return CONTENT_URI.buildUpon().appendPath(PATH_LICENCE_KEY).appendPath(String.valueOf(licenceKeyId)).build();
		}
		
		/**
		 * Reads segment 1, the id in licencekey/{id}. Like the other id getters, it returns text
		 * and throws on the bare collection URI.
		 */
		public static String getLicenceKeyId(Uri uri)
		{
			return uri.getPathSegments().get(1);
		}
		
		/**
		 * Reads _ID as well as the data columns, so the cursor's projection must include _ID.
		 */
		public static LicenceKey toLicenceKey(Cursor cursor)
		{
			LicenceKey licenceKey = new LicenceKey();
			
			licenceKey.setId(cursor.getInt(cursor.getColumnIndex(_ID)));
			licenceKey.setUserId(cursor.getInt(cursor.getColumnIndex(USER_ID)));
			licenceKey.setProductId(cursor.getInt(cursor.getColumnIndex(PRODUCT_ID)));
			licenceKey.setLicenceKey(cursor.getString(cursor.getColumnIndex(LICENCE_KEY)));
			// EXPIRES holds milliseconds since the epoch, matching the getTime value written by
			// toValues.
			licenceKey.setExpires(new Date(cursor.getLong(cursor.getColumnIndex(EXPIRES))));
			
			return licenceKey;
		}
		
		/**
		 * Leaves out _ID and UPDATED, so inserting these values does not set either column from
		 * the object.
		 */
		public static ContentValues toValues(LicenceKey licenceKey)
		{
			ContentValues values = new ContentValues();
			
			values.put(USER_ID, licenceKey.getUserId());
			values.put(PRODUCT_ID, licenceKey.getProductId());
			values.put(LICENCE_KEY, licenceKey.getLicenceKey());
			// getExpires() must be non-null here, or getTime throws NullPointerException.
			values.put(EXPIRES, licenceKey.getExpires().getTime());
			
			return values;
		}
	}
	
	/**
	 * 
	 * The Contract for Products
	 * 
	 */
	public static class Products implements ProductColumns, SyncColumns, BaseColumns
	{
		
		/**
		 * MIME types for products. The same two types serve the plain, library, reading and
		 * entitled product URIs built below.
		 */
		public static final String	CONTENT_TYPE		= "vnd.android.cursor.dir/vnd.lannelor.product";
		public static final String	CONTENT_ITEM_TYPE	= "vnd.android.cursor.item/vnd.lannelor.product";
		
		/**
		 * Product URIs come in two shapes. Collections are product/{list} with the list name in
		 * segment 1, for example product/library. Items are product/{id}/{list} with the id in
		 * segment 1, for example product/7/library. The plain forms are product and product/{id}.
		 */
		public static Uri buildProductsUri()
		{
			return CONTENT_URI.buildUpon().appendPath(PATH_PRODUCTS).build();
		}
		
		public static Uri buildProductUri(int productId)
		{
			return CONTENT_URI.buildUpon().appendPath(PATH_PRODUCTS).appendPath(String.valueOf(productId)).build();
		}
		
		public static Uri buildLibraryProductsUri()
		{
			return CONTENT_URI.buildUpon().appendPath(PATH_PRODUCTS).appendPath(PATH_PRODUCTS_LIBRARY).build();
		}
		
		/**
		 * The id goes before the list name, so 7 gives .../product/7/library, not
		 * .../product/library/7.
		 */
		public static Uri buildLibraryProductUri(int productId)
		{
			return CONTENT_URI.buildUpon().appendPath(PATH_PRODUCTS).appendPath(String.valueOf(productId))
					.appendPath(PATH_PRODUCTS_LIBRARY).build();
		}
		
		public static Uri buildReadingProductsUri()
		{
			return CONTENT_URI.buildUpon().appendPath(PATH_PRODUCTS).appendPath(PATH_PRODUCTS_READING).build();
		}
		
		/**
		 * For example, 7 gives .../product/7/reading.
		 */
		public static Uri buildReadingProductUri(int productId)
		{
			return CONTENT_URI.buildUpon().appendPath(PATH_PRODUCTS).appendPath(String.valueOf(productId))
					.appendPath(PATH_PRODUCTS_READING).build();
		}
		
		public static Uri buildEntitledProductsUri()
		{
			return CONTENT_URI.buildUpon().appendPath(PATH_PRODUCTS).appendPath(PATH_PRODUCTS_ENTITLED).build();
		}
		
		/**
		 * For example, 7 gives .../product/7/entitled.
		 */
		public static Uri buildEntitledProductUri(int productId)
		{
			return CONTENT_URI.buildUpon().appendPath(PATH_PRODUCTS).appendPath(String.valueOf(productId))
					.appendPath(PATH_PRODUCTS_ENTITLED).build();
		}
		
		/**
		 * Segment 1 holds the id for every product item shape. On a collection URI such as
		 * product/library it holds the list name instead, for example "library".
		 */
		public static String getProductId(Uri uri)
		{
			return uri.getPathSegments().get(1);
		}
		
		/**
		 * Same segment as getProductId, because library item URIs also put the id at segment 1.
		 */
		public static String getLibraryProductId(Uri uri)
		{
			return uri.getPathSegments().get(1);
		}
		
		/**
		 * Same segment as getProductId, because entitled item URIs also put the id at segment 1.
		 */
		public static String getEntitledProductId(Uri uri)
		{
			return uri.getPathSegments().get(1);
		}
		
		/**
		 * Builds a Product from every ProductColumns column plus UPDATED, and does not read _ID.
		 * The cursor must be on a row that projects all of these columns.
		 */
		@NonNull
		public static Product toProduct(Cursor cursor)
		{
			Product product = new Product();
			
			// UPDATED comes from SyncColumns and is read as a long, matching what toValues writes.
			product.setUpdated(cursor.getLong(cursor.getColumnIndex(UPDATED)));
			product.setProductId            (cursor.getInt(cursor.getColumnIndex(PRODUCT_ID)));
			product.setName                 (cursor.getString(cursor.getColumnIndex(PRODUCT_NAME)));
			product.setLabel				(cursor.getString(cursor.getColumnIndex(PRODUCT_TITLE)));
			product.setReferenceCode        (cursor.getString(cursor.getColumnIndex(PRODUCT_REFERENCE_CODE)));
			product.setProductDescription   (cursor.getString(cursor.getColumnIndex(PRODUCT_DESC)));
			product.setProductDownloadStatus(cursor.getInt(cursor.getColumnIndex(PRODUCT_DOWNLOAD_STATUS)));
			product.setProductHash          (cursor.getString(cursor.getColumnIndex(PRODUCT_HASH)));
			product.setProductDownloadSize  (cursor.getInt(cursor.getColumnIndex(PRODUCT_DOWNLOAD_SIZE)));
			product.setProductImageURL      (cursor.getString(cursor.getColumnIndex(PRODUCT_IMAGE_URL)));
			product.setProductDownloadURL   (cursor.getString(cursor.getColumnIndex(PRODUCT_DOWNLOAD_URL)));
			product.setMagazineType			(cursor.getString(cursor.getColumnIndex(MAGAZINE_TYPE)));
			// Expects exactly the text that toValues writes with toString. Enum valueOf throws
			// IllegalArgumentException for any other text and NullPointerException for a NULL
			// column.
			product.setDocumentType         (Product.DOCUMENT_TYPE.valueOf(cursor.getString(cursor.getColumnIndex(DOCUMENT_TYPE))));
			// Only the integer 1 counts as true for both flags. toValues stores each Boolean, which
			// the database binds as 1 or 0.
			product.setDoublePageModeOnFirstPage(cursor.getInt(cursor.getColumnIndex(DOUBLE_PAGE_MODE_ON_FIRST_PAGE)) == 1);
			product.setPaidProduct(cursor.getInt(cursor.getColumnIndex(PAID_PRODUCT)) == 1);
			product.setPrice(cursor.getDouble(cursor.getColumnIndex(PRICE)));
			product.setAuthors(cursor.getString(cursor.getColumnIndex(AUTHORS)));
			product.setPublisher(cursor.getString(cursor.getColumnIndex(PUBLISHER)));
			product.setLanguage(cursor.getString(cursor.getColumnIndex(LANGUAGE)));
			product.setEdition(cursor.getString(cursor.getColumnIndex(EDITION)));
			product.setPrintLength(cursor.getString(cursor.getColumnIndex(PRINT_LENGTH)));
			product.setCategory(cursor.getString(cursor.getColumnIndex(CATEGORY)));
			// Both date columns go through stringToDate, so a NULL, empty or unparseable value
			// becomes a null Date rather than an exception.
			product.setPublicationDate(stringToDate(cursor.getString(cursor.getColumnIndex(PUBLICATION_DATE))));
			product.setLastModified(stringToDate(cursor.getString(cursor.getColumnIndex(LAST_MODIFIED))));
			product.setIapId(cursor.getString(cursor.getColumnIndex(IAP_ID)));

			return product;
		}
		
		/**
		 * Writes PRODUCT_ID and UPDATED but not _ID. Each column here has a counterpart read in
		 * toProduct, so a product round-trips through the two methods.
		 */
		public static ContentValues toValues(Product product)
		{
			ContentValues values = new ContentValues();
			
			values.put(PRODUCT_ID, product.getProductId());
			values.put(UPDATED, product.getUpdated());
			values.put(PRODUCT_NAME, product.getName());
			values.put(PRODUCT_TITLE, product.getLabel());
			values.put(PRODUCT_REFERENCE_CODE, product.getReferenceCode());
			values.put(PRODUCT_DESC, product.getProductDescription());
			values.put(PRODUCT_DOWNLOAD_STATUS, product.getProductDownloadStatus());
			values.put(PRODUCT_HASH, product.getProductHash());
			values.put(PRODUCT_DOWNLOAD_SIZE, product.getProductDownloadSize());
			values.put(PRODUCT_IMAGE_URL, product.getProductImageURL());
			values.put(PRODUCT_DOWNLOAD_URL, product.getProductDownloadURL());
			// getDocumentType() must be non-null, or toString throws NullPointerException.
			values.put(DOCUMENT_TYPE, product.getDocumentType().toString());
			values.put(MAGAZINE_TYPE, product.getMagazineType());
			// The Boolean flags are put as Boolean values, which toProduct reads back with
			// getInt(...) == 1.
			values.put(PAID_PRODUCT, product.isPaidProduct());
			values.put(PRICE, product.getPrice());
			values.put(DOUBLE_PAGE_MODE_ON_FIRST_PAGE, product.isDoublePageModeOnFirstPage());
			values.put(AUTHORS, product.getAuthors());
			values.put(PUBLISHER, product.getPublisher());
			values.put(LANGUAGE, product.getLanguage());
			values.put(EDITION, product.getEdition());
			values.put(PRINT_LENGTH, product.getPrintLength());
			values.put(CATEGORY, product.getCategory());
			// A null date is stored as NULL, via dateToString.
			values.put(PUBLICATION_DATE, dateToString(product.getPublicationDate()));
			values.put(LAST_MODIFIED, dateToString(product.getLastModified()));
			values.put(IAP_ID, product.getIapId());
			
			return values;
		}
		
		/**
		 * Chooses the ORDER BY clause for library queries from the application-wide reader type,
		 * so the result can differ between apps built on the same code. Both clauses name the
		 * table products, so the query they are used with must include a table of that name.
		 */
		public static String getDefaultLibrarySortOrder(){
			String sortOrder;

			switch (LannelorApplication.instance().getReaderType()) {
				case NEWSTAND:
					// The SQLite datetime() function parses the stored ISO 8601 text, so rows sort
					// by actual time, newest first. Rows whose date is NULL or unparseable give
					// NULL, which SQLite sorts last in descending order.
					sortOrder = "datetime(products." + ProductColumns.PUBLICATION_DATE +
							") DESC";
					break;

				default:
					// Every reader type other than NEWSTAND sorts alphabetically by title,
					// ascending.
					sortOrder = "products." +
							ProductColumns.PRODUCT_TITLE + " ASC";
					break;
			}

			return sortOrder;
		}
	}
	
	/**
	 * Contract for checksum rows. Its item URI is keyed by user id, checksums/{userId}, rather
	 * than by row id.
	 */
	public static class ApplicationCheckSums implements ApplicationCheckSumColumns, SyncColumns, BaseColumns
	{
		public static final String	CONTENT_TYPE		= "vnd.android.cursor.dir/vnd.lannelor.applicationchecksums";
		public static final String	CONTENT_ITEM_TYPE	= "vnd.android.cursor.item/vnd.lannelor.applicationchecksums";
		
		public static Uri buildChecksumsUri()
		{
			return CONTENT_URI.buildUpon().appendPath(PATH_APPLICATION_CHECKSUMS).build();
		}
		
		/**
		 * For example, userId 12 gives .../checksums/12.
		 */
		public static Uri buildChecksumUri(int userId)
		{
			return CONTENT_URI.buildUpon().appendPath(PATH_APPLICATION_CHECKSUMS).appendPath(String.valueOf(userId)).build();
		}
		
		/**
		 * Segment 1 of checksums/{userId}, returned as text.
		 */
		public static String getUserId(Uri uri)
		{
			return uri.getPathSegments().get(1);
		}
		
		/**
		 * Reads USER_ID, UPDATED and the fifteen CHECK columns in order, and does not read _ID.
		 */
		public static ApplicationChecksum toApplicationChecksum(Cursor cursor)
		{
			ApplicationChecksum applicationChecksum = new ApplicationChecksum();
			
			applicationChecksum.setUserId(cursor.getInt(cursor.getColumnIndex(USER_ID)));
			applicationChecksum.setUpdated(cursor.getLong(cursor.getColumnIndex(UPDATED)));
			applicationChecksum.setCheck1(cursor.getString(cursor.getColumnIndex(CHECK_1)));
			applicationChecksum.setCheck2(cursor.getString(cursor.getColumnIndex(CHECK_2)));
			applicationChecksum.setCheck3(cursor.getString(cursor.getColumnIndex(CHECK_3)));
			applicationChecksum.setCheck4(cursor.getString(cursor.getColumnIndex(CHECK_4)));
			applicationChecksum.setCheck5(cursor.getString(cursor.getColumnIndex(CHECK_5)));
			applicationChecksum.setCheck6(cursor.getString(cursor.getColumnIndex(CHECK_6)));
			applicationChecksum.setCheck7(cursor.getString(cursor.getColumnIndex(CHECK_7)));
			applicationChecksum.setCheck8(cursor.getString(cursor.getColumnIndex(CHECK_8)));
			applicationChecksum.setCheck9(cursor.getString(cursor.getColumnIndex(CHECK_9)));
			applicationChecksum.setCheck10(cursor.getString(cursor.getColumnIndex(CHECK_10)));
			applicationChecksum.setCheck11(cursor.getString(cursor.getColumnIndex(CHECK_11)));
			applicationChecksum.setCheck12(cursor.getString(cursor.getColumnIndex(CHECK_12)));
			applicationChecksum.setCheck13(cursor.getString(cursor.getColumnIndex(CHECK_13)));
			applicationChecksum.setCheck14(cursor.getString(cursor.getColumnIndex(CHECK_14)));
			applicationChecksum.setCheck15(cursor.getString(cursor.getColumnIndex(CHECK_15)));
			
			return applicationChecksum;
		}
		
		/**
		 * Writes the same seventeen columns that toApplicationChecksum reads, so a row round-trips
		 * apart from _ID.
		 */
		public static ContentValues toValues(ApplicationChecksum applicationChecksum)
		{
			ContentValues values = new ContentValues();
			
			values.put(USER_ID, applicationChecksum.getUserId());
			values.put(UPDATED, applicationChecksum.getUpdated());
			values.put(CHECK_1, applicationChecksum.getCheck1());
			values.put(CHECK_2, applicationChecksum.getCheck2());
			values.put(CHECK_3, applicationChecksum.getCheck3());
			values.put(CHECK_4, applicationChecksum.getCheck4());
			values.put(CHECK_5, applicationChecksum.getCheck5());
			values.put(CHECK_6, applicationChecksum.getCheck6());
			values.put(CHECK_7, applicationChecksum.getCheck7());
			values.put(CHECK_8, applicationChecksum.getCheck8());
			values.put(CHECK_9, applicationChecksum.getCheck9());
			values.put(CHECK_10, applicationChecksum.getCheck10());
			values.put(CHECK_11, applicationChecksum.getCheck11());
			values.put(CHECK_12, applicationChecksum.getCheck12());
			values.put(CHECK_13, applicationChecksum.getCheck13());
			values.put(CHECK_14, applicationChecksum.getCheck14());
			values.put(CHECK_15, applicationChecksum.getCheck15());
			
			return values;
		}
	}
	
	/**
	 * Contract for entitlement rows, addressed as entitlements and entitlements/{id}.
	 */
	public static class Entitlements implements EntitlementColumns, SyncColumns, BaseColumns
	{
		public static final String	CONTENT_TYPE		= "vnd.android.cursor.dir/vnd.lannelor.entitlement";
		public static final String	CONTENT_ITEM_TYPE	= "vnd.android.cursor.item/vnd.lannelor.entitlement";
		
		public static Uri buildEntitlementsUri()
		{
			return CONTENT_URI.buildUpon().appendPath(PATH_USER_ENTITLEMENTS).build();
		}
		
		/**
		 * For example, id 9 gives .../entitlements/9.
		 */
		public static Uri buildEntitlementUri(long entitlementId)
		{
			return CONTENT_URI.buildUpon().appendPath(PATH_USER_ENTITLEMENTS).appendPath(String.valueOf(entitlementId)).build();
		}
		
		public static String getEntitlementId(Uri uri)
		{
			return uri.getPathSegments().get(1);
		}
		
		/**
		 * Reads _ID into the object's id, so the projection must include _ID.
		 */
		public static Entitlement toEntitlement(Cursor cursor)
		{
			Entitlement entitlement = new Entitlement();
			
			entitlement.setId(cursor.getLong(cursor.getColumnIndex(_ID)));
			entitlement.setUpdated(cursor.getLong(cursor.getColumnIndex(UPDATED)));
			entitlement.setUserId(cursor.getInt(cursor.getColumnIndex(USER_ID)));
			entitlement.setProductName(cursor.getString(cursor.getColumnIndex(PRODUCT_NAME)));
			// DATE_CREATED is milliseconds since the epoch, the same value toValues writes with
			// getTime.
			entitlement.setDateCreated(new Date(cursor.getLong(cursor.getColumnIndex(DATE_CREATED))));
			
			return entitlement;
		}
		
		/**
		 * Omits _ID, so the id read by toEntitlement is not written back from the object.
		 */
		public static ContentValues toValues(Entitlement entitlement)
		{
			ContentValues values = new ContentValues();
			
			values.put(USER_ID, entitlement.getUserId());
			values.put(UPDATED, entitlement.getUpdated());
			values.put(PRODUCT_NAME, entitlement.getProductName());
			// getDateCreated() must be non-null, or getTime throws NullPointerException.
			values.put(DATE_CREATED, entitlement.getDateCreated().getTime());
			
			return values;
		}
	}
	
	/**
	 * Contract for user library rows. Its URIs sit under the product path, so they share the
	 * product/{id}/{list} shape with library, reading and entitled. Only the last segment,
	 * userlibrary, tells them apart.
	 */
	public static class UserLibrary implements UserLibraryColumns, SyncColumns, BaseColumns
	{
		public static final String	CONTENT_TYPE		= "vnd.android.cursor.dir/vnd.lannelor.userlibrary";
		public static final String	CONTENT_ITEM_TYPE	= "vnd.android.cursor.item/vnd.lannelor.userlibrary";
		
		public static Uri buildUserLibraryItemsUri()
		{
			return CONTENT_URI.buildUpon().appendPath(PATH_PRODUCTS).appendPath(PATH_USER_LIBRARY).build();
		}
		
		public static Uri buildUserLibraryItemUri(long userLibraryItemId)
		{
			// For example, id 5 gives .../product/5/userlibrary, with the id at segment 1 where
			// getUserLibraryItemId reads it.
			return CONTENT_URI.buildUpon().appendPath(PATH_PRODUCTS).appendPath(String.valueOf(userLibraryItemId)).appendPath(PATH_USER_LIBRARY).build();
		}
		
		public static String getUserLibraryItemId(Uri uri)
		{
			return uri.getPathSegments().get(1);
		}
		
		/**
		 * Reads _ID and every column that toValues writes.
		 */
		public static LibraryItem toLibraryItem(Cursor cursor)
		{
			LibraryItem libraryItem = new LibraryItem();

			libraryItem.setId(cursor.getLong(cursor.getColumnIndex(_ID)));
			libraryItem.setUpdated(cursor.getLong(cursor.getColumnIndex(UPDATED)));
			libraryItem.setUserId(cursor.getInt(cursor.getColumnIndex(USER_ID)));
			libraryItem.setLabel(cursor.getString(cursor.getColumnIndex(LABEL)));
			libraryItem.setFilePath(cursor.getString(cursor.getColumnIndex(FILE_PATH)));
			libraryItem.setImageUrl(cursor.getString(cursor.getColumnIndex(IMAGE_URL)));
			libraryItem.setDownloadUrl(cursor.getString(cursor.getColumnIndex(DOWNLOAD_URL)));
			libraryItem.setDownloadSize(cursor.getInt(cursor.getColumnIndex(DOWNLOAD_SIZE)));
			libraryItem.setDownloadId(cursor.getLong(cursor.getColumnIndex(DOWNLOAD_ID)));
			libraryItem.setEntitlementId(cursor.getInt(cursor.getColumnIndex(ENTITLEMENT_ID)));
			libraryItem.setProductId(cursor.getInt(cursor.getColumnIndex(PRODUCT_ID)));
			// STATUS must hold an exact LibraryItem.STATUS name, as written by toValues. Other
			// text makes valueOf throw IllegalArgumentException, and NULL makes it throw
			// NullPointerException.
			libraryItem.setStatus(LibraryItem.STATUS.valueOf(cursor.getString(cursor.getColumnIndex(STATUS))));
			// DATE_CREATED is milliseconds since the epoch, as written by toValues.
			libraryItem.setDateCreated(new Date(cursor.getLong(cursor.getColumnIndex(DATE_CREATED))));
			// Only 1 reads as encrypted, matching the explicit 1 or 0 written by toValues.
			libraryItem.setEncrypted(cursor.getInt(cursor.getColumnIndex(ENCRYPTED)) == 1);
            libraryItem.setPackageName(cursor.getString(cursor.getColumnIndex(PACKAGE_NAME)));
            libraryItem.setPackageVersionCode(cursor.getInt(cursor.getColumnIndex(PACKAGE_VERSION_CODE)));
            libraryItem.setPackageVersionName(cursor.getString(cursor.getColumnIndex(PACKAGE_VERSION_NAME)));
			// Download progress counters are read as longs, so byte counts above the int range
			// survive.
			libraryItem.setDownloadBytes(cursor.getLong(cursor.getColumnIndex(DOWNLOAD_BYTES)));
			libraryItem.setDownloadTotalBytes(cursor.getLong(cursor.getColumnIndex(DOWNLOAD_TOTAL_BYTES)));

			return libraryItem;
		}
		
		/**
		 * Omits _ID. getStatus() and getDateCreated() must be non-null, or toString or getTime
		 * throws NullPointerException.
		 */
		public static ContentValues toValues(LibraryItem libraryItem)
		{
			ContentValues values = new ContentValues();
			
			values.put(USER_ID, libraryItem.getUserId());
			values.put(UPDATED, libraryItem.getUpdated());
			values.put(LABEL, libraryItem.getLabel());
			values.put(FILE_PATH, libraryItem.getFilePath());
			values.put(IMAGE_URL, libraryItem.getImageUrl());
			values.put(DOWNLOAD_URL, libraryItem.getDownloadUrl());
			values.put(DOWNLOAD_SIZE, libraryItem.getDownloadSize());
			values.put(DOWNLOAD_ID, libraryItem.getDownloadId());
			values.put(ENTITLEMENT_ID, libraryItem.getEntitlementId());
			values.put(PRODUCT_ID, libraryItem.getProductId());
			values.put(STATUS, libraryItem.getStatus().toString());
			values.put(DATE_CREATED, libraryItem.getDateCreated().getTime());
			// Written as the integer 1 or 0, so the == 1 test in toLibraryItem reads it back
			// correctly.
			values.put(ENCRYPTED, libraryItem.isEncrypted() ? 1 : 0);
            values.put(PACKAGE_NAME, libraryItem.getPackageName());
            values.put(PACKAGE_VERSION_CODE, libraryItem.getPackageVersionCode());
            values.put(PACKAGE_VERSION_NAME, libraryItem.getPackageVersionName());
			values.put(DOWNLOAD_BYTES, libraryItem.getDownloadBytes());
			values.put(DOWNLOAD_TOTAL_BYTES, libraryItem.getDownloadTotalBytes());
			
			return values;
		}
	}
	
	/**
	 * Contract for user rows, addressed as user and user/{userId}.
	 */
	public static class Users implements UsersColumns, SyncColumns, BaseColumns
	{
		public static final String			CONTENT_TYPE		= "vnd.android.cursor.dir/vnd.lannelor.user";
		public static final String			CONTENT_ITEM_TYPE	= "vnd.android.cursor.item/vnd.lannelor.user";
		
		public static Uri buildUsersUri()
		{
			return CONTENT_URI.buildUpon().appendPath(PATH_USERS).build();
		}
		
		/**
		 * For example, userId 4 gives .../user/4.
		 */
		public static Uri buildUserUri(long userId)
		{
			return CONTENT_URI.buildUpon().appendPath(PATH_USERS).appendPath(String.valueOf(userId)).build();
		}
		
		public static String getUserId(Uri uri)
		{
			return uri.getPathSegments().get(1);
		}
		
		/**
		 * Fills AuthCredentials from the profile columns only, reading neither _ID nor UPDATED.
		 * DATE_CREATED is read as epoch milliseconds.
		 */
		public static AuthCredentials toAuthCredentials(Cursor cursor)
		{
			AuthCredentials authCredentials = new AuthCredentials();
			
			authCredentials.setUserId(cursor.getInt(cursor.getColumnIndex(USER_ID)));
			authCredentials.setEmail(cursor.getString(cursor.getColumnIndex(EMAIL)));
			authCredentials.setUsername(cursor.getString(cursor.getColumnIndex(USERNAME)));
			authCredentials.setFirstName(cursor.getString(cursor.getColumnIndex(FIRST_NAME)));
			authCredentials.setLastName(cursor.getString(cursor.getColumnIndex(LAST_NAME)));
			authCredentials.setDateCreated(new Date(cursor.getLong(cursor.getColumnIndex(DATE_CREATED))));
			
			return authCredentials;
		}
		
		/**
		 * Writes the six user columns that toAuthCredentials reads. getDateCreated() must be
		 * non-null, or getTime throws NullPointerException.
		 */
		public static ContentValues toValues(AuthCredentials authCredentials)
		{
			ContentValues values = new ContentValues();
			
			values.put(USER_ID, authCredentials.getUserId());
			values.put(FIRST_NAME, authCredentials.getFirstName());
			values.put(LAST_NAME, authCredentials.getLastName());
			values.put(USERNAME, authCredentials.getUsername());
			values.put(EMAIL, authCredentials.getEmail());
			values.put(DATE_CREATED, authCredentials.getDateCreated().getTime());
			
			return values;
		}
	}
}
