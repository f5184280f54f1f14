/*
 * Creates and upgrades the app's SQLite database for events, participants, instances, attendance,
 * group membership and purchases. onCreate builds the whole current schema at once, while
 * onUpgrade runs steps keyed on oldVersion, so an old database gets every step above its version
 * in order. The last step runs MigrationTask on the same database handle in two passes. The first
 * pass blanks participant images that cannot be read through a cursor. The second decodes each
 * remaining Base64 image, writes it as a PNG file in app-private storage and empties the column.
 * The stored context is needed only to open those files.
 */
package lorriza.apps.attendance.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;

import com.dorvarex.defaults.logging.Logger;

import java.io.FileOutputStream;
import java.io.IOException;

class DatabaseHelper extends SQLiteOpenHelper
{

	/**
	 * Kept so MigrationTask can call openFileOutput, which needs a Context.
	 */
	private Context context;

	public DatabaseHelper( Context context )
        {
                // Schema version 16: SQLiteOpenHelper calls onCreate for a new file and onUpgrade
                // when the stored version is lower. For example, a version 12 database skips every
                // step but the last one, which is guarded by oldVersion < 16.
                super( context, "attendance.db", null, 16 );
                
                this.context = context;
        }

	@Override
        public void onCreate( SQLiteDatabase db )
        {           
                
                // Holds every column the upgrade steps add with ALTER TABLE, so a fresh install
                // needs none of those steps.
                db.execSQL( "create table events( _id integer primary key "
                                + "autoincrement, name text not null, description text not null, icon_id integer);" );
                
                
                db.execSQL( "create table participation( _id integer primary key "
                                + "autoincrement, event_id integer, participant_id integer, participation_short_id text not null, participant_name text not null, participant_notes text, participant_email text, participant_job_title text, participant_company text, participant_phone text, participant_image text);" );
                
                db.execSQL( "create table instances( _id integer primary key "
                                + "autoincrement, event_id integer, instance_data text not null, instance_notes text, instance_hour integer, instance_minute integer ); " );

                db.execSQL( "create table attendance( _id integer primary key "
                                + "autoincrement, instance_id integer, participant_id integer, "
                                + "status integer, note text, is_late boolean);" );
                
                db.execSQL( "create table group_participation( _id integer primary key "
                        + "autoincrement, event_id integer, group_id integer, "
                        + "group_name text);" );
                
                // sku is the primary key, so inserting the same sku twice violates the constraint.
                db.execSQL( "create table purchases( sku text not null primary key );" );
                
        }

	@Override
        public void onUpgrade(
                        SQLiteDatabase db, int oldVersion, int newVersion )
        {

                Logger.info( "Upgrading database from version " + oldVersion
                                + " to " + newVersion + ")" );

                //need upgrading of the table?
                if(oldVersion < 3)
                {
                	// This table already has group_name, which is why the version 9 step excludes
                	// oldVersion below 3.
                	db.execSQL( "create table group_participation( _id integer primary key "
                            + "autoincrement, event_id integer, group_id integer, "
                            + "group_name text);" );
                }
                if( oldVersion < 5 )
                {
                        Logger.debug( "Upgrading Database from version: "
                                        + oldVersion + " to 5" );

                        db.execSQL( "drop table order_history;" );
                        // Every oldVersion below 5 is also below 10, so the version 10 step
                        // recreates the purchases table dropped here.
                        db.execSQL("drop table purchases;");
                        
                        db.execSQL( "ALTER TABLE participation ADD participant_notes text;" );
                        db.execSQL( "ALTER TABLE instances ADD instance_notes text;" );
                        
                }
                
                if( oldVersion < 6 )
                {
                	Logger.debug( "Upgrading Database from version: "
                            + oldVersion + " to 6" );

	                db.execSQL( "ALTER TABLE instances ADD instance_hour integer;" );
	                db.execSQL( "ALTER TABLE instances ADD instance_minute integer;" );
                }
                
                if( oldVersion < 7 )
                {
                	Logger.debug( "Upgrading Database from version: "
                            + oldVersion + " to 7" );

	                db.execSQL( "ALTER TABLE attendance ADD note text;" );
                }
                

                if( oldVersion < 8 )
                {
                		Logger.debug( "Upgrading Database from version: "
                            + oldVersion + " to 8" );

	                db.execSQL( "ALTER TABLE attendance ADD is_late boolean;" );
                }
                
                // a group_participation table created in the step for versions below 3 already has group_name
                if( oldVersion >= 3 && oldVersion < 9 )
                {
	                        Logger.debug( "Upgrading Database from version: "
	                                        + oldVersion + " to 9" );
	
	                        // For example, a version 4 database gets group_name here, while a
	                        // version 2 one got it from the create at the version 3 step.
	                        db.execSQL( "ALTER TABLE group_participation ADD group_name text;" );
                }
                
                if( oldVersion < 10 )
                {
                		Logger.debug( "Upgrading Database from version: "
                                + oldVersion + " to 10" );

                	 // Also restores the table dropped by the version 5 step.
                	 db.execSQL( "create table purchases( sku text not null primary key );" );
                }
                
                
                if( oldVersion < 11 )
                {
                		Logger.debug( "Upgrading Database from version: "
                                + oldVersion + " to 11" );

	                 db.execSQL( "ALTER TABLE participation ADD participant_email text;" );
	                 db.execSQL( "ALTER TABLE participation ADD participant_job_title text;" );
	                 db.execSQL( "ALTER TABLE participation ADD participant_company text;" );
	                 db.execSQL( "ALTER TABLE participation ADD participant_phone text;" );
                }
                
                if(oldVersion < 12)
                {
                	Logger.debug( "Upgrading Database from version: "
                            + oldVersion + " to 12" );             	
                    // Base64 image text stored here is moved into files by the version 16 step.
                    db.execSQL( "ALTER TABLE participation ADD participant_image text;" );
                }
                
                
                // The migration runs inside the upgrade's transaction, so onUpgrade returns after
                // the images are moved, and an upgrade that is cut short runs again.
                if(oldVersion < 16)
                {
                	new MigrationTask().doInBackground(db);
                }
        }
	
	/**
	 * The AsyncTask machinery is not used, since onUpgrade calls doInBackground directly. As an
	 * inner class it reaches the helper's context for writing files. params[0] is the database
	 * being upgraded.
	 */
	private class MigrationTask extends AsyncTask<SQLiteDatabase, Void, Void>
	{

		@Override
		protected Void doInBackground(SQLiteDatabase... params) {
			//check first if there issues with images
			
			Cursor data = params[0].query("participation", new String[] { "_id" }, null, null, null, null, null);
			Logger.info("   Performing check for too big images!");
			if (data != null)
            {
                    while (data.moveToNext())
                    {
                    	long id = data.getLong(data.getColumnIndex( "_id"));
                    	Logger.debug("Checking field with ID: "+id);
                    	
                    	// The image is loaded one row at a time, apart from the outer cursor,
                    	// which holds only ids. So a value that cannot be read fails for that row
                    	// alone.
                    	Cursor c = params[0].query("participation", new String[] { "participant_image" }, "_id = "+id, null, null, null, null);
                    	if(c != null)
                    	{
                    		if(c.moveToNext())
                    		{
                    			// The query asks for one column, so any other count is only logged
                    			// and the row is left as it is.
                    			if(c.getColumnCount() != 1)
                    			{
                    				Logger.error("  Possible problem for: "+id+", no cursor for image returned!");
                    			}
                    			else
	                    		{
                    				Logger.debug("Column index: "+ c.getColumnIndex("participant_image"));
                    				// reading an image that is too big for the cursor window throws IllegalStateException
                    				try{
                            			// The value is read only to see whether the read throws,
                            			// and it is thrown away.
                            			c.getString(0);
                            		}catch(IllegalStateException e)
                            		{
                            			Logger.error("  Found image that is too big for contact: "+id+", removing image from DB!");
                            			
                            			ContentValues updateField = new ContentValues();
                            			// An empty string, not null, so the second pass skips this
                            			// row through its length check.
                            			updateField.put("participant_image", "");
                            			params[0].update("participation", updateField, "_id = "+id,  null);
                            			
                            		}finally{
                            			Logger.debug("Done for contact: "+id);
                            		}
	                    		}
                    			
                    		}
                    		
                    		c.close();
                    	}
                    	else{
                    		Logger.debug("  Possible problem for: "+id);
                    	}
                    	
                    }

                    data.close();
            }
			
			Logger.info("   Check for too big images finished");
			
			
			Logger.info("   Migrating DB");
			//migrate images to local files
			data = params[0].query("participation", new String[] { "_id", "participant_image"  }, null, null, null, null, null);
			if (data != null)
            {
                    // Rows blanked by the first pass now hold an empty string and fail the check
                    // below, so they get no file.
                    while (data.moveToNext())
                    {
                            long id = data.getLong( data.getColumnIndex( "_id" ) );
                            String imageData = data.getString( data.getColumnIndex( "participant_image" ) );
                            
                            if( imageData != null && imageData.length() > 0 )
                            {
                            	Logger.debug("PERFORMING STORE IMAGE ON INTERNAL DATA for participant: " + id);

                                byte[] encodeByte = Base64.decode( imageData, Base64.DEFAULT );
                                
                                // If the bytes are not an image, decodeByteArray returns null. The
                                // compress call then throws inside the try, and the row keeps its
                                // text.
                                Bitmap bitmap = BitmapFactory.decodeByteArray( encodeByte, 0,
                                                encodeByte.length );
                                
                                
                                
                                // The file is named after the row id, for example row 42 becomes
                                // "42.png". A rerun after an interrupted upgrade writes the same
                                // file again.
                                String fileName = Long.toString( id ) + ".png";
                                
                                try{
                                	FileOutputStream outputStream = context.openFileOutput( fileName, Context.MODE_PRIVATE );
                                    try {
                                        // PNG is lossless, so the quality value 90 is ignored. A
                                        // false return is turned into an exception so the column
                                        // is not cleared.
                                        if (!bitmap.compress( Bitmap.CompressFormat.PNG, 90, outputStream ))
                                            throw new IOException("image not written for participant: " + id);
                                    } finally {
                                        // Closed in finally so the file handle is released even
                                        // when writing fails.
                                        outputStream.close();
                                    }
                                    
                                    //now delete image from current db 
                                    //for now we overwrite it with an empty string
                                    ContentValues updateField = new ContentValues();
                                    // Reached only if the file was opened and the image written.
                                    // Otherwise the catch leaves the Base64 text in the row.
                                    updateField.put("participant_image", "");
                                    params[0].update("participation", updateField, "_id = "+id, null);
                                    
                                    Logger.debug("PERFORMING STORE IMAGE ON INTERNAL DATA done (DB updated)");
                                }
                                catch (Exception ex)
                                {
                                    // Any failure is logged, and the loop goes on to the next
                                    // participant.
                                    Logger.error("Error: " + ex);
                                    Logger.info("   Issue during DB mibration: "+ex.getMessage());
                                }         

                            }
                    }
                    data.close();
			}
                return null;
		}

	}

}
