/*
 * Static checks for sign-up fields: an email must be non-empty and match Android's address
 * pattern, while a username or password must match its pattern in full.
 */
package com.almetix.app.util;

import android.app.Application;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class InputValidator extends Application {

	 public static boolean isValidEmail(String email) {
	       if (TextUtils.isEmpty(email)) {
	            return false;
	        } else {
	            return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
	        }
	    }
	 
	 public static boolean isValidUsername(String username) {
		   Pattern pattern = null;
			Matcher matcher = null;
			boolean check=false;
		   // One letter plus 4 to 24 letters, digits or underscores, optionally preceded by 4 to
		   // 24 letters, so lengths run 5 to 49; "abcde" passes, "abcd" and "1abcde" fail.
		   String USERNAME_PATTERN =  
		            "^([a-zA-Z]{4,24})?([a-zA-Z][a-zA-Z0-9_]{4,24})$";  
		   
		   pattern = Pattern.compile(USERNAME_PATTERN,Pattern.CASE_INSENSITIVE);  
			
		   matcher = pattern.matcher(username);
			
			if(!matcher.matches()){
				check=false;
			}else{
				check=true;
			}
			 
		    return check;
	 }
	 
	 public static boolean isValidPassword(String password) {
		   Pattern pattern = null;
			Matcher matcher = null;
			boolean check=false;
		   // 6 to 24 characters drawn from letters, digits and _$@!%*?&; the case-insensitive flag
		   // lets capitals through.
		   String PASSWORD_PATTERN =  
		            "^[a-z0-9_$@$!%*?&]{6,24}$";  
		   
		   pattern = Pattern.compile(PASSWORD_PATTERN,Pattern.CASE_INSENSITIVE);  
			
		   matcher = pattern.matcher(password);
			
			if(!matcher.matches()){
				check=false;
			}else{
				check=true;
			}
			 
		    return check;
	 }
	
}
