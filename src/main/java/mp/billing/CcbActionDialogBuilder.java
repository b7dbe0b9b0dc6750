/*
 * Builds and drives the card-billing dialogs: a payment confirmation, a card entry form, a CVV
 * prompt, and screens for login, password, recovery, options, account creation and legal text.
 * createDialog chooses the screen from the dialog name and the int state. Click listeners check
 * user input and copy it into the named PaymentHandler actions as SmsRule values, with card fields
 * optionally encrypted and passwords sent as SHA-1 hex. They then pass the action to addAction, or
 * change state and call sendMessage. The pending field links a submitted action to the analytics
 * event that onError or onDismiss reports later, and prepareDialog reports which screen is
 * showing. getExtras saves name, state, parameters, footer data and actions into a Bundle, and the
 * Bundle constructor reads them back from the same keys.
 */
package mp.billing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.payment.crypto.CardEncryptor;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import mp.Analytics;
import mp.payment.HttpAction;
import mp.payment.PaymentHandler;
import mp.payment.ServiceInfo;

/**
 * Extends BaseBillingDialog and uses its delegate, cancelListener, sendMessage, addAction,
 * putParameter and getParameter. One instance serves several screens in turn, and state decides
 * which one createDialog builds.
 */
public final class CcbActionDialogBuilder extends BaseBillingDialog {
   /**
    * Indexed by state: 1 login, 2 password_confirm, 3 password_forgot, 4 options, 5 card_confirm,
    * 6 create_account, 7 footer_view. logEvent adds an entry only for states 1 to 7, so index 0 is
    * never logged.
    */
   private static final String[] viewModes = {"main", "login", "password_confirm", "password_forgot", "options", "card_confirm", "create_account", "footer_view"};
   private String name;
   /**
    * Actions keyed by their getName() value and read through getAction. It stays null when no
    * actions were supplied; then every getAction call returns null and the buttons that submit an
    * action do nothing.
    */
   private Map actions;
   /**
    * Display values and flags read by the screens, such as price_amount, last4digits, email,
    * __success__ and noRestart. Both constructors leave it non-null, and getParameters hands out
    * this same map.
    */
   private HashMap params;
   /**
    * footerText is the caption of the terms link. footerUrl decides whether that link exists at
    * all. When footerHtml is set, the link opens the state 7 HTML screen instead of sending
    * footerUrl.
    */
   private String footerText;
   private String footerUrl;
   private String footerHtml;
   /**
    * The last view name passed to Analytics.trackView, kept so that preparing the same screen
    * again is not reported twice; it is saved in the extras.
    */
   private String displayed = null;
   /**
    * Analytics view name of the screen whose action was last submitted. onError and onDismiss turn
    * it into a failure or success event and then clear it.
    */
   String pending = null;
   /**
    * The dialog built by the latest createDialog call; the listeners look up form fields in it by
    * view id and cancel it.
    */
   Dialog dialog = null;
   /**
    * Drawable resource id for the payment icon; -1 means the built-in 'cart' drawable.
    * setDialogTheme overwrites it.
    */
   private int icon = -1;
   /**
    * Screen index for createDialog, with the meanings listed in viewModes. Listeners change it and
    * then send the action message.
    */
   int state;
   /**
    * Handles the footer links: id 11 is the help link and id 1014 is the terms link.
    */
   private View.OnClickListener helpListener;
   /**
    * Handles the buttons of the verify_cvv input dialog.
    */
   private View.OnClickListener cvvListener;
   /**
    * Handles the buttons of the payment screen shared by select_existing_card and setup_account.
    */
   private View.OnClickListener selectionListener;
   /**
    * Handles the buttons of the account-creation screen (state 6).
    */
   private View.OnClickListener passwordListener;
   /**
    * Handles the buttons of the card entry form, including the state picker with id 1005.
    */
   private View.OnClickListener cardFormListener;

   /**
    * Returns the SHA-1 of the UTF-8 bytes of s as 40 upper-case hex characters, two per digest
    * byte; for example, a byte of 10 gives '0A'. Passwords are sent in this form. It returns null
    * if the algorithm or the encoding is unavailable.
    */
   static String sha1Hex(String s) {
      try {
         MessageDigest digest = MessageDigest.getInstance("SHA-1");
         byte[] bytes = s.getBytes("UTF-8");
         StringBuilder hex = new StringBuilder();
         digest.update(bytes, 0, bytes.length);
         bytes = digest.digest();
         for(byte b : bytes) {
            // %02X formats a Byte without sign extension, so a negative byte still gives exactly
            // two digits; for example, -1 gives FF.
            hex.append(String.format("%02X", Byte.valueOf(b)));
         }

         return hex.toString();
      } catch (NoSuchAlgorithmException e) {
         e.printStackTrace();
      } catch (UnsupportedEncodingException e) {
         e.printStackTrace();
      }

      return null;
   }

   /**
    * Accepts 16 characters, or 15 that isAmexNumber accepts, after removing spaces: '1234 5678
    * 9012 3456' passes and '1234 5678' fails. Only the length is checked, plus the first two
    * digits when there are 15. On failure it shows the length error on the view and takes focus
    * only when focus is true. A null view counts as valid.
    */
   static boolean validateCardNumber(TextView view, boolean focus) {
      if(view != null) {
         // Spaces are the group separator used on the number field, so they are removed before
         // counting.
         String number = view.getText().toString().replace(" ", "");
         // A 15-digit number passes only through isAmexNumber, so any other 15-digit number gets
         // the length error.
         if(number.length() != 16 && !isAmexNumber(number)) {
            view.setError(LocalizedStrings.getString(view.getContext(), "cc_error_card_length"));
            if(focus) {
               view.requestFocus();
            }

            return false;
         }
      }

      return true;
   }

   /**
    * True only for exactly 15 characters that begin with 34 or 37, for example '371234567890123'.
    * Null gives false.
    */
   static boolean isAmexNumber(String number) {
      return number != null && number.length() == 15 && (number.startsWith("34") || number.startsWith("37"));
   }

   /**
    * Matches the whole text of the view against p, so a five-digit pattern rejects '123456'. A
    * null pattern always passes. On failure it sets the format error and focuses the view if focus
    * is true.
    */
   static boolean validatePattern(TextView view, Pattern p, boolean focus) {
      if(p == null) {
         return true;
      } else {
         String s = view.getText().toString();
         if(!p.matcher(s).matches()) {
            view.setError(LocalizedStrings.getString(view.getContext(), "cc_error_regex_format"));
            if(focus) {
               view.requestFocus();
            }

            return false;
         } else {
            return true;
         }
      }
   }

   /**
    * Checks only the length, 3 or 4 characters, and not that they are digits. A null view passes.
    */
   static boolean validateCvv(TextView view, boolean focus) {
      if(view != null) {
         String text = view.getText().toString();
         // '123' and '1234' pass; '12' and '12345' show the CVV length error.
         if(text.length() != 3 && text.length() != 4) {
            view.setError(LocalizedStrings.getString(view.getContext(), "cc_error_cvv_length"));
            if(focus) {
               view.requestFocus();
            }

            return false;
         }
      }

      return true;
   }

   // Expects the expiry as MM/YY.
   static boolean validateExpiry(TextView view, boolean focus) {
      // The month must be 1 to 12, and the year must be at least 13, read as 20YY. A card stays
      // valid through its whole expiry month, so '06/YY' in the current year passes in June and
      // fails from July. A missing slash, a non-number or a bad month gives the length error. A
      // valid month with a year below 13 or already passed gives the past error. A null view
      // passes.
      if(view != null) {
         String expiry = view.getText().toString();
         Calendar cal = Calendar.getInstance();
         // Exactly one slash is needed: '0625' splits into one part, so m becomes 0 and the length
         // error follows.
         String[] split = expiry.split("/");
         int m;
         int y;
         if(split.length == 2) {
            // y starts at 0 because parsing may stop before it is assigned.
            y = 0;
            try {
               m = Integer.parseInt(split[0].trim());
               y = Integer.parseInt(split[1].trim());
            } catch (NumberFormatException e) {
               // A non-number in either part sets m to -1, so the month check below fails.
               m = -1;
            }
         } else {
            m = 0;
            y = 0;
         }

         // A month of 0 (no slash) or -1 (parse failure) skips this block and reaches the length
         // error below.
         if(m > 0 && m <= 12) {
            if(y >= 13) {
               // A two-digit year YY becomes 2000 + YY before it is compared with the calendar
               // year.
               y += 2000;
               // Calendar.MONTH counts from zero, so 1 is added before comparing it with the typed
               // month, which counts from 1.
               if(y > cal.get(Calendar.YEAR) || y == cal.get(Calendar.YEAR) && m >= cal.get(Calendar.MONTH) + 1) {
                  return true;
               }
            }

            // Reached for a valid month whose year is below 13 or already in the past.
            view.setError(LocalizedStrings.getString(view.getContext(), "cc_error_expires_past"));
            if(focus) {
               view.requestFocus();
            }

            return false;
         }

         // Reached for a missing slash, a non-number or a month outside 1 to 12, for example
         // '13/30'.
         view.setError(LocalizedStrings.getString(view.getContext(), "cc_error_expires_length"));
         if(focus) {
            view.requestFocus();
         }

         return false;
      }

      return true;
   }

   /**
    * Rebuilds a builder from a Bundle written by getExtras, using the same keys. Each saved action
    * bundle becomes a PaymentHandler through SmsSender.createAction and is stored under its name,
    * so a later action with the same name replaces an earlier one.
    */
   public CcbActionDialogBuilder(Context context, ServiceInfo serviceInfo, Bundle extras) {
      this.state = 0;
      this.footerText = null;
      this.footerUrl = null;
      this.footerHtml = null;
      this.helpListener = new View.OnClickListener() {
         @Override
         public final void onClick(View v) {
            // Only the two footer links use this listener. Id 11 sends the help message; id 1014
            // either sends footerUrl or switches to the HTML legal screen.
            switch(v.getId()) {
            case 11:
               CcbActionDialogBuilder.this.logEvent("Help clicked", null);
               CcbActionDialogBuilder.this.sendMessage("fortumo:dialog/help");
               break;
            case 1014:
               CcbActionDialogBuilder.this.logEvent("T&C clicked", null);
               // With no legal HTML, the URL itself is sent as the message. With HTML, state 7
               // makes createDialog show it, even on top of a success screen.
               if(CcbActionDialogBuilder.this.footerHtml == null) {
                  CcbActionDialogBuilder.this.sendMessage(CcbActionDialogBuilder.this.footerUrl);
               } else {
                  CcbActionDialogBuilder.this.state = 7;
                  CcbActionDialogBuilder.this.sendMessage("fortumo:dialog/action");
               }
            default:
            }
         }
      };
      this.cvvListener = new View.OnClickListener() {
         @Override
         public final void onClick(View v) {
            switch(v.getId()) {
            case 4:
               // confirm_cvv must be among the actions and a dialog must exist; otherwise the
               // click is ignored.
               PaymentHandler accept = CcbActionDialogBuilder.this.getAction("confirm_cvv");
               if(accept != null && CcbActionDialogBuilder.this.dialog != null) {
                  CardEncryptor encryptor;
                  // The encryptor comes from the delegate when one is set; without one, the CVV is
                  // sent as typed.
                  if(CcbActionDialogBuilder.this.delegate != null) {
                     encryptor = CcbActionDialogBuilder.this.delegate.getCardEncryptor();
                  } else {
                     encryptor = null;
                  }

                  // Id 12 is the text field of the input dialog that factory.newInputDialog builds
                  // for verify_cvv.
                  EditText field = (EditText)CcbActionDialogBuilder.this.dialog.findViewById(12);
                  String text = field.getText().toString();
                  if(TextUtils.isEmpty(text)) {
                     field.setError(LocalizedStrings.getString(field.getContext(), "cc_error_required"));
                  } else {
                     // Uses the same 3-or-4 length rule as validateCvv. For example, '12' shows
                     // the CVV length error and returns focus to the field.
                     if(text.length() == 3 || text.length() == 4) {
                        if(encryptor != null) {
                           text = encryptor.encrypt(text);
                        }

                        // The third argument marks the rule as enabled; the CVV rule has no
                        // pattern.
                        accept.setRule(new PaymentHandler.SmsRule("card_cvv", text, true, null));
                        CcbActionDialogBuilder.this.logEvent("Confirm clicked", null);
                        // pending is set before addAction, so a later onError or onDismiss reports
                        // the outcome as a CVV result.
                        CcbActionDialogBuilder.this.pending = "Payment cvv displayed";
                        CcbActionDialogBuilder.this.addAction(accept);
                        return;
                     }

                     field.setError(LocalizedStrings.getString(field.getContext(), "cc_error_cvv_length"));
                  }

                  field.requestFocus();
               }
               return;
            case 5:
               // Cancel goes through the dialog's cancel listener, which decides between a restart
               // and leaving the flow.
               if(CcbActionDialogBuilder.this.dialog != null) {
                  CcbActionDialogBuilder.this.dialog.cancel();
               }
            default:
            }
         }
      };
      this.selectionListener = new View.OnClickListener() {
         @Override
         public final void onClick(View v) {
            switch(v.getId()) {
            // Accept moves to account creation (state 6) for setup_account and to password
            // confirmation (state 2) otherwise. This screen submits no action itself.
            case 4:
               CcbActionDialogBuilder.this.logEvent("Confirm clicked", null);
               if(CcbActionDialogBuilder.this.name.equals("setup_account")) {
                  CcbActionDialogBuilder.this.state = 6;
               } else {
                  CcbActionDialogBuilder.this.state = 2;
               }

               CcbActionDialogBuilder.this.sendMessage("fortumo:dialog/action");
               break;
            case 5:
               if(CcbActionDialogBuilder.this.dialog != null) {
                  CcbActionDialogBuilder.this.dialog.cancel();
               }
               break;
            // Id 6 is the card button, which has this listener only when a saved card exists; it
            // opens the option list (state 4).
            case 6:
               CcbActionDialogBuilder.this.state = 4;
               CcbActionDialogBuilder.this.sendMessage("fortumo:dialog/action");
            default:
            }
         }
      };
      this.passwordListener = new View.OnClickListener() {
         @Override
         public final void onClick(View v) {
            switch(v.getId()) {
            case 4:
               // Needs the create_account action. It checks, in order: a non-empty email, a
               // trimmed password of at least six characters, and a matching repeat. It stops at
               // the first problem and shows the error on that field.
               PaymentHandler registerAction = CcbActionDialogBuilder.this.getAction("create_account");
               if(registerAction != null && CcbActionDialogBuilder.this.dialog != null) {
                  EditText email = (EditText)CcbActionDialogBuilder.this.dialog.findViewById(1010);
                  String text = email.getText().toString();
                  // The email is neither trimmed nor format-checked; only emptiness is tested.
                  if(TextUtils.isEmpty(text)) {
                     email.setError(LocalizedStrings.getString(email.getContext(), "cc_error_required"));
                     email.requestFocus();
                     return;
                  }

                  EditText password = (EditText)CcbActionDialogBuilder.this.dialog.findViewById(1011);
                  // Both passwords are trimmed before comparing, so 'secret1 ' and 'secret1'
                  // match. 'abc12' has five characters and fails the length rule.
                  String passwordText = password.getText().toString().trim();
                  if(TextUtils.isEmpty(passwordText)) {
                     password.setError(LocalizedStrings.getString(password.getContext(), "cc_error_required"));
                     password.requestFocus();
                     return;
                  }

                  if(passwordText.length() < 6) {
                     password.setError(LocalizedStrings.getString(password.getContext(), "cc_error_password_format"));
                     password.requestFocus();
                     return;
                  }

                  EditText repassword = (EditText)CcbActionDialogBuilder.this.dialog.findViewById(1012);
                  String repeatText = repassword.getText().toString().trim();
                  if(TextUtils.isEmpty(repeatText)) {
                     repassword.setError(LocalizedStrings.getString(repassword.getContext(), "cc_error_required"));
                     repassword.requestFocus();
                     return;
                  }

                  // A mismatch is reported on the repeat field, and the first password stays as
                  // typed.
                  if(!passwordText.equals(repeatText)) {
                     repassword.setError(LocalizedStrings.getString(repassword.getContext(), "cc_error_password_mismatch"));
                     repassword.requestFocus();
                     return;
                  }

                  registerAction.setRule(new PaymentHandler.SmsRule("email", text, true, null));
                  // The password is sent as the SHA-1 hex of its trimmed text, next to the email
                  // as typed.
                  registerAction.setRule(new PaymentHandler.SmsRule("password", CcbActionDialogBuilder.sha1Hex(passwordText), true, null));
                  CcbActionDialogBuilder.this.logEvent("Confirm clicked", null);
                  // pending names the account-creation screen, so the outcome is reported as a
                  // new-account event.
                  CcbActionDialogBuilder.this.pending = "Create new Account displayed";
                  CcbActionDialogBuilder.this.addAction(registerAction);
               }
               break;
            case 5:
               if(CcbActionDialogBuilder.this.dialog != null) {
                  CcbActionDialogBuilder.this.dialog.cancel();
               }
               break;
            // Id 6 is the login link; it switches to the email and password login screen (state
            // 1).
            case 6:
               CcbActionDialogBuilder.this.logEvent("Login clicked", null);
               CcbActionDialogBuilder.this.state = 1;
               CcbActionDialogBuilder.this.sendMessage("fortumo:dialog/action");
            default:
            }
         }
      };
      this.cardFormListener = new View.OnClickListener() {
         @Override
         public final void onClick(View v) {
            switch(v.getId()) {
            case 4:
               // Submitting needs the confirm action to be an HttpAction, because the form asks it
               // through getParam which of the nine card parameters it wants.
               PaymentHandler acceptAction = CcbActionDialogBuilder.this.getAction("confirm");
               if(acceptAction != null && CcbActionDialogBuilder.this.dialog != null && acceptAction instanceof HttpAction) {
                  // pref, ids and secFlags are parallel arrays: the parameter name, the view id of
                  // its field, and whether the value is encrypted. Both zip parameters read the
                  // same field, 1007. Only name, number, expiry and CVV are encrypted.
                  String[] pref = new String[]{"card_holder_name", "card_number", "card_expiration_date", "card_cvv", "card_holder_state", "card_holder_zip", "card_holder_zip_numeric", "card_holder_city", "card_holder_address"};
                  int[] ids = new int[]{1001, 1002, 1003, 1004, 1005, 1007, 1007, 1006, 1008};
                  boolean[] secFlags = new boolean[]{true, true, true, true, false, false, false, false, false};
                  CardEncryptor encryptor;
                  if(CcbActionDialogBuilder.this.delegate != null) {
                     encryptor = CcbActionDialogBuilder.this.delegate.getCardEncryptor();
                  } else {
                     encryptor = null;
                  }

                  // postFlag becomes true at the first failed field and stays true. It blocks
                  // submission and stops later failures from taking focus, so focus lands on the
                  // first bad field. invalidFields collects each failing parameter name, followed
                  // by a space, for the decline event.
                  boolean postFlag = false;
                  String invalidFields = "";
                  int i = 0;

                  while(i < 9) {
                     // A parameter that the action does not request returns null, and its field is
                     // skipped entirely.
                     PaymentHandler.SmsRule item = ((HttpAction)acceptAction).getParam(pref[i]);
                     if(item != null) {
                        // findViewById also returns fields that are GONE, so a hidden field is
                        // still read if its parameter is requested.
                        TextView field = (TextView)CcbActionDialogBuilder.this.dialog.findViewById(ids[i]);
                        String text = "";
                        // The state is not typed into a field; it comes from the __state__
                        // parameter that putParameter stores.
                        if(ids[i] == 1005) {
                           text = CcbActionDialogBuilder.this.getParameter("__state__");
                           // An empty state ends the loop, so zip, city and address, which come
                           // after it in the arrays, are neither checked nor set. A null state
                           // instead goes on as a missing value.
                           if(text != null && text.equals("")) {
                              break;
                           }
                        } else if(field != null) {
                           text = field.getText().toString();
                        }

                        boolean failed;
                        // Number, expiry and CVV are validated even when empty, so they get their
                        // own error instead of the generic required one. Other fields are checked
                        // only when they have text.
                        if(!TextUtils.isEmpty(text) || ids[i] == 1003 || ids[i] == 1002 || ids[i] == 1004) {
                           failed = false;
                           StringBuilder builder;
                           if(ids[i] == 1003) {
                              // Passing !postFlag gives focus to this field only if no earlier
                              // field failed.
                              failed = !CcbActionDialogBuilder.validateExpiry(field, !postFlag);
                              if(failed) {
                                 builder = new StringBuilder();
                                 invalidFields = builder.append(invalidFields).append(pref[i]).append(" ").toString();
                                 postFlag = true;
                              }
                           } else if(ids[i] == 1002) {
                              failed = !CcbActionDialogBuilder.validateCardNumber(field, !postFlag);
                              if(failed) {
                                 builder = new StringBuilder();
                                 invalidFields = builder.append(invalidFields).append(pref[i]).append(" ").toString();
                                 postFlag = true;
                              } else {
                                 // Spaces are removed only once the number has passed, so the
                                 // value sent is the bare digits.
                                 text = text.replace(" ", "");
                              }
                           } else if(ids[i] == 1004) {
                              failed = !CcbActionDialogBuilder.validateCvv(field, !postFlag);
                              if(failed) {
                                 builder = new StringBuilder();
                                 invalidFields = builder.append(invalidFields).append(pref[i]).append(" ").toString();
                                 postFlag = true;
                              }
                           }

                           // The pattern from the action is checked only after the built-in check
                           // passes, so a field shows one error at a time. For example, a CVV of
                           // '12' shows the length error, not the format error.
                           if(!failed && !CcbActionDialogBuilder.validatePattern(field, item.pattern, !postFlag)) {
                              invalidFields = invalidFields + pref[i] + " ";
                              postFlag = true;
                           }

                           // Encryption runs before setRule, so the action holds the encrypted
                           // value whenever an encryptor exists.
                           if(secFlags[i] && encryptor != null) {
                              text = encryptor.encrypt(text);
                           }

                           // The rule is replaced with the text and the item's own enabled flag
                           // and pattern. This happens for every field that has text, even when
                           // the form ends up invalid, but the action is submitted only when
                           // nothing failed.
                           acceptAction.setRule(new PaymentHandler.SmsRule(pref[i], text, item.enabled, item.pattern));
                        } else if(!item.enabled) {
                           // An empty field whose parameter is disabled is recorded with a null
                           // value and stays disabled.
                           acceptAction.setRule(new PaymentHandler.SmsRule(pref[i], null, false, item.pattern));
                        } else {
                           // An empty required field whose view is missing gets no visible error
                           // but still blocks submission.
                           if(field != null) {
                              field.setError(LocalizedStrings.getString(field.getContext(), "cc_error_required"));
                              if(!postFlag) {
                                 field.requestFocus();
                              }
                           }

                           invalidFields = invalidFields + pref[i] + " ";
                           postFlag = true;
                        }
                     }

                     ++i;
                  }

                  // Example: an empty required name and the number '1234' leave invalidFields as
                  // 'card_holder_name card_number '. Focus goes to the name field, and 'Add card
                  // declined' is logged with that list.
                  if(!postFlag) {
                     CcbActionDialogBuilder.this.logEvent("Confirm clicked", null);
                     CcbActionDialogBuilder.this.pending = "Add card displayed";
                     CcbActionDialogBuilder.this.addAction(acceptAction);
                  } else {
                     CcbActionDialogBuilder.this.logEvent("Add card declined", invalidFields);
                  }
               }
               break;
            case 5:
               if(CcbActionDialogBuilder.this.dialog != null) {
                  CcbActionDialogBuilder.this.dialog.cancel();
               }
               break;
            // The state picker sends the state message. putParameter refreshes the form when a
            // __state__ value is stored.
            case 1005:
               CcbActionDialogBuilder.this.sendMessage("fortumo:dialog/state");
            default:
            }
         }
      };
      // Missing keys give null strings, -1 for the icon and state 0, the main screen.
      this.name = extras.getString("com.fortumo.android.key.NAME");
      this.displayed = extras.getString("com.fortumo.android.key.DISPLAYED");
      this.pending = extras.getString("com.fortumo.android.key.PENDING");
      this.icon = extras.getInt("com.fortumo.android.key.ICON", -1);
      this.state = extras.getInt("com.fortumo.android.key.STATE", 0);
      this.actions = null;
      // The parameter map is restored from its serialized form. A missing map becomes an empty
      // one, so later code can read it without a null check.
      this.params = (HashMap)extras.getSerializable("com.fortumo.android.key.PARAMS");
      this.footerText = extras.getString("com.fortumo.android.key.FOOTER_TEXT");
      this.footerUrl = extras.getString("com.fortumo.android.key.FOOTER_URL");
      this.footerHtml = extras.getString("com.fortumo.android.key.FOOTER_HTML");
      if(this.params == null) {
         this.params = new HashMap();
      }

      // ACTION_COUNT gives how many ACTION_i bundles getExtras wrote, numbered from 0.
      int count = extras.getInt("com.fortumo.android.key.ACTION_COUNT", 0);

      for(int i = 0; i < count; ++i) {
         PaymentHandler action = SmsSender.createAction(context, serviceInfo, extras.getBundle("com.fortumo.android.key.ACTION_" + i));
         // The map is created only when at least one action exists, so a count of zero leaves
         // actions null.
         if(this.actions == null) {
            this.actions = new HashMap();
         }

         this.actions.put(action.getName(), action);
      }

   }

   /**
    * Builds a new builder from service data. The given action map is kept as the same object.
    * Footer caption, URL and legal HTML come from serviceInfo, and every replacement entry is
    * copied into a new parameter map. State starts at 0, the main screen for the given name.
    */
   public CcbActionDialogBuilder(ServiceInfo serviceInfo, String name, Map replacements, Map actions) {
      this.state = 0;
      this.footerText = null;
      this.footerUrl = null;
      this.footerHtml = null;
      // Each constructor builds its own listeners before assigning fields; these behave like the
      // ones in the Bundle constructor.
      this.helpListener = new View.OnClickListener() {
         @Override
         public final void onClick(View v) {
            switch(v.getId()) {
            case 11:
               CcbActionDialogBuilder.this.logEvent("Help clicked", null);
               CcbActionDialogBuilder.this.sendMessage("fortumo:dialog/help");
               break;
            case 1014:
               CcbActionDialogBuilder.this.logEvent("T&C clicked", null);
               if(CcbActionDialogBuilder.this.footerHtml == null) {
                  CcbActionDialogBuilder.this.sendMessage(CcbActionDialogBuilder.this.footerUrl);
               } else {
                  CcbActionDialogBuilder.this.state = 7;
                  CcbActionDialogBuilder.this.sendMessage("fortumo:dialog/action");
               }
            default:
            }
         }
      };
      // CVV buttons: id 4 validates the field with id 12 and submits confirm_cvv; id 5 cancels.
      this.cvvListener = new View.OnClickListener() {
         @Override
         public final void onClick(View v) {
            switch(v.getId()) {
            case 4:
               PaymentHandler accept = CcbActionDialogBuilder.this.getAction("confirm_cvv");
               if(accept != null && CcbActionDialogBuilder.this.dialog != null) {
                  CardEncryptor encryptor;
                  if(CcbActionDialogBuilder.this.delegate != null) {
                     encryptor = CcbActionDialogBuilder.this.delegate.getCardEncryptor();
                  } else {
                     encryptor = null;
                  }

                  EditText field = (EditText)CcbActionDialogBuilder.this.dialog.findViewById(12);
                  String text = field.getText().toString();
                  if(TextUtils.isEmpty(text)) {
                     field.setError(LocalizedStrings.getString(field.getContext(), "cc_error_required"));
                  } else {
                     if(text.length() == 3 || text.length() == 4) {
                        if(encryptor != null) {
                           text = encryptor.encrypt(text);
                        }

                        accept.setRule(new PaymentHandler.SmsRule("card_cvv", text, true, null));
                        CcbActionDialogBuilder.this.logEvent("Confirm clicked", null);
                        CcbActionDialogBuilder.this.pending = "Payment cvv displayed";
                        CcbActionDialogBuilder.this.addAction(accept);
                        return;
                     }

                     field.setError(LocalizedStrings.getString(field.getContext(), "cc_error_cvv_length"));
                  }

                  field.requestFocus();
               }
               return;
            case 5:
               if(CcbActionDialogBuilder.this.dialog != null) {
                  CcbActionDialogBuilder.this.dialog.cancel();
               }
            default:
            }
         }
      };
      // Payment screen buttons: 4 accepts, 5 cancels, 6 opens the option list.
      this.selectionListener = new View.OnClickListener() {
         @Override
         public final void onClick(View v) {
            switch(v.getId()) {
            case 4:
               CcbActionDialogBuilder.this.logEvent("Confirm clicked", null);
               if(CcbActionDialogBuilder.this.name.equals("setup_account")) {
                  CcbActionDialogBuilder.this.state = 6;
               } else {
                  CcbActionDialogBuilder.this.state = 2;
               }

               CcbActionDialogBuilder.this.sendMessage("fortumo:dialog/action");
               break;
            case 5:
               if(CcbActionDialogBuilder.this.dialog != null) {
                  CcbActionDialogBuilder.this.dialog.cancel();
               }
               break;
            case 6:
               CcbActionDialogBuilder.this.state = 4;
               CcbActionDialogBuilder.this.sendMessage("fortumo:dialog/action");
            default:
            }
         }
      };
      // Account-creation buttons: 4 validates and submits create_account, 5 cancels, 6 switches to
      // login.
      this.passwordListener = new View.OnClickListener() {
         @Override
         public final void onClick(View v) {
            switch(v.getId()) {
            case 4:
               PaymentHandler registerAction = CcbActionDialogBuilder.this.getAction("create_account");
               if(registerAction != null && CcbActionDialogBuilder.this.dialog != null) {
                  EditText email = (EditText)CcbActionDialogBuilder.this.dialog.findViewById(1010);
                  String text = email.getText().toString();
                  if(TextUtils.isEmpty(text)) {
                     email.setError(LocalizedStrings.getString(email.getContext(), "cc_error_required"));
                     email.requestFocus();
                     return;
                  }

                  EditText password = (EditText)CcbActionDialogBuilder.this.dialog.findViewById(1011);
                  String passwordText = password.getText().toString().trim();
                  if(TextUtils.isEmpty(passwordText)) {
                     password.setError(LocalizedStrings.getString(password.getContext(), "cc_error_required"));
                     password.requestFocus();
                     return;
                  }

                  if(passwordText.length() < 6) {
                     password.setError(LocalizedStrings.getString(password.getContext(), "cc_error_password_format"));
                     password.requestFocus();
                     return;
                  }

                  EditText repassword = (EditText)CcbActionDialogBuilder.this.dialog.findViewById(1012);
                  String repeatText = repassword.getText().toString().trim();
                  if(TextUtils.isEmpty(repeatText)) {
                     repassword.setError(LocalizedStrings.getString(repassword.getContext(), "cc_error_required"));
                     repassword.requestFocus();
                     return;
                  }

                  if(!passwordText.equals(repeatText)) {
                     repassword.setError(LocalizedStrings.getString(repassword.getContext(), "cc_error_password_mismatch"));
                     repassword.requestFocus();
                     return;
                  }

                  registerAction.setRule(new PaymentHandler.SmsRule("email", text, true, null));
                  registerAction.setRule(new PaymentHandler.SmsRule("password", CcbActionDialogBuilder.sha1Hex(passwordText), true, null));
                  CcbActionDialogBuilder.this.logEvent("Confirm clicked", null);
                  CcbActionDialogBuilder.this.pending = "Create new Account displayed";
                  CcbActionDialogBuilder.this.addAction(registerAction);
               }
               break;
            case 5:
               if(CcbActionDialogBuilder.this.dialog != null) {
                  CcbActionDialogBuilder.this.dialog.cancel();
               }
               break;
            case 6:
               CcbActionDialogBuilder.this.logEvent("Login clicked", null);
               CcbActionDialogBuilder.this.state = 1;
               CcbActionDialogBuilder.this.sendMessage("fortumo:dialog/action");
            default:
            }
         }
      };
      // Card form buttons: 4 validates the nine card parameters and submits confirm, 5 cancels,
      // 1005 asks for a state.
      this.cardFormListener = new View.OnClickListener() {
         @Override
         public final void onClick(View v) {
            switch(v.getId()) {
            case 4:
               PaymentHandler acceptAction = CcbActionDialogBuilder.this.getAction("confirm");
               if(acceptAction != null && CcbActionDialogBuilder.this.dialog != null && acceptAction instanceof HttpAction) {
                  String[] pref = new String[]{"card_holder_name", "card_number", "card_expiration_date", "card_cvv", "card_holder_state", "card_holder_zip", "card_holder_zip_numeric", "card_holder_city", "card_holder_address"};
                  int[] ids = new int[]{1001, 1002, 1003, 1004, 1005, 1007, 1007, 1006, 1008};
                  boolean[] secFlags = new boolean[]{true, true, true, true, false, false, false, false, false};
                  CardEncryptor encryptor;
                  if(CcbActionDialogBuilder.this.delegate != null) {
                     encryptor = CcbActionDialogBuilder.this.delegate.getCardEncryptor();
                  } else {
                     encryptor = null;
                  }

                  boolean postFlag = false;
                  String invalidFields = "";
                  int i = 0;

                  while(i < 9) {
                     PaymentHandler.SmsRule item = ((HttpAction)acceptAction).getParam(pref[i]);
                     if(item != null) {
                        TextView field = (TextView)CcbActionDialogBuilder.this.dialog.findViewById(ids[i]);
                        String text = "";
                        if(ids[i] == 1005) {
                           text = CcbActionDialogBuilder.this.getParameter("__state__");
                           // As in the other constructor, an empty state stops the loop before
                           // zip, city and address.
                           if(text != null && text.equals("")) {
                              break;
                           }
                        } else if(field != null) {
                           text = field.getText().toString();
                        }

                        boolean failed;
                        // Number, expiry and CVV always go through their own validators, even when
                        // empty.
                        if(!TextUtils.isEmpty(text) || ids[i] == 1003 || ids[i] == 1002 || ids[i] == 1004) {
                           failed = false;
                           StringBuilder builder;
                           if(ids[i] == 1003) {
                              failed = !CcbActionDialogBuilder.validateExpiry(field, !postFlag);
                              if(failed) {
                                 builder = new StringBuilder();
                                 invalidFields = builder.append(invalidFields).append(pref[i]).append(" ").toString();
                                 postFlag = true;
                              }
                           } else if(ids[i] == 1002) {
                              failed = !CcbActionDialogBuilder.validateCardNumber(field, !postFlag);
                              if(failed) {
                                 builder = new StringBuilder();
                                 invalidFields = builder.append(invalidFields).append(pref[i]).append(" ").toString();
                                 postFlag = true;
                              } else {
                                 text = text.replace(" ", "");
                              }
                           } else if(ids[i] == 1004) {
                              failed = !CcbActionDialogBuilder.validateCvv(field, !postFlag);
                              if(failed) {
                                 builder = new StringBuilder();
                                 invalidFields = builder.append(invalidFields).append(pref[i]).append(" ").toString();
                                 postFlag = true;
                              }
                           }

                           // The pattern is checked only when the built-in check passed, which
                           // keeps one error per field.
                           if(!failed && !CcbActionDialogBuilder.validatePattern(field, item.pattern, !postFlag)) {
                              invalidFields = invalidFields + pref[i] + " ";
                              postFlag = true;
                           }

                           if(secFlags[i] && encryptor != null) {
                              text = encryptor.encrypt(text);
                           }

                           acceptAction.setRule(new PaymentHandler.SmsRule(pref[i], text, item.enabled, item.pattern));
                        } else if(!item.enabled) {
                           acceptAction.setRule(new PaymentHandler.SmsRule(pref[i], null, false, item.pattern));
                        } else {
                           if(field != null) {
                              field.setError(LocalizedStrings.getString(field.getContext(), "cc_error_required"));
                              if(!postFlag) {
                                 field.requestFocus();
                              }
                           }

                           invalidFields = invalidFields + pref[i] + " ";
                           postFlag = true;
                        }
                     }

                     ++i;
                  }

                  if(!postFlag) {
                     CcbActionDialogBuilder.this.logEvent("Confirm clicked", null);
                     CcbActionDialogBuilder.this.pending = "Add card displayed";
                     CcbActionDialogBuilder.this.addAction(acceptAction);
                  } else {
                     CcbActionDialogBuilder.this.logEvent("Add card declined", invalidFields);
                  }
               }
               break;
            case 5:
               if(CcbActionDialogBuilder.this.dialog != null) {
                  CcbActionDialogBuilder.this.dialog.cancel();
               }
               break;
            case 1005:
               CcbActionDialogBuilder.this.sendMessage("fortumo:dialog/state");
            default:
            }
         }
      };
      // The action map is shared with the caller, while replacements are copied entry by entry, so
      // later changes to the caller's replacement map do not reach params.
      this.name = name;
      this.actions = actions;
      this.params = new HashMap();
      this.footerText = serviceInfo.footerLinkText;
      this.footerUrl = serviceInfo.footerLinkUrl;
      this.footerHtml = serviceInfo.englishLegal;
      // A null replacements map leaves params empty.
      if(replacements != null) {
         for(Map.Entry entry : (Set<Map.Entry>)replacements.entrySet()) {
            this.params.put(entry.getKey(), entry.getValue());
         }
      }

   }

   /**
    * Returns null when there are no actions or none with that name.
    */
   final PaymentHandler getAction(String name) {
      return this.actions != null?(PaymentHandler)this.actions.get(name):null;
   }

   /**
    * Every event carries the dialog name under 'view'. 'view mode' is added for states 1 to 7, and
    * 'fields' only when given, such as the list of invalid card fields.
    */
   final void logEvent(String event, String fields) {
      HashMap log = new HashMap();
      log.put("view", this.name);
      if(this.state > 0 && this.state < 8) {
         log.put("view mode", viewModes[this.state]);
      }

      if(fields != null) {
         log.put("fields", fields);
      }

      Analytics.trackEvent(event, log);
   }

   /**
    * Reports a view only when it differs from the last one reported, so preparing the same screen
    * again after a rebuild is not counted twice.
    */
   private void trackDisplayed(String view) {
      if(this.displayed == null || !this.displayed.equals(view)) {
         this.displayed = view;
         Analytics.trackView(view);
      }

   }

   @Override
   public final void putParameter(String key, String value) {
      super.putParameter(key, value);
      if(key != null && key.equals("__state__") && this.dialog != null) {
         Button state = (Button)this.dialog.findViewById(1005);
         AutoCompleteTextView city = (AutoCompleteTextView)this.dialog.findViewById(1006);
         PaymentHandler action = this.getAction("confirm");
         if(state != null) {
            // An empty state shows 'N/A', the same text the form uses when it is built.
            state.setText(value.length() == 0 ? "N/A" : value);
         }

         if(city != null) {
            ProvinceInfo province = null;
            // ProvinceInfo is looked up only for a non-empty name. With no match or no city list,
            // the adapter is set to null, which clears earlier suggestions.
            if(value != null && value.length() > 0) {
               province = ProvinceInfo.forName(value);
            }

            ArrayAdapter adapter = null;
            if(province != null && province.cities != null) {
               adapter = new ArrayAdapter(this.dialog.getContext(), android.R.layout.simple_dropdown_item_1line, province.cities);
            }

            city.setAdapter(adapter);
         }

         EditText zip = (EditText)this.dialog.findViewById(1007);
         if(zip != null && action != null) {
            HttpAction httpAction = (HttpAction)action;
            // 4 and 0 are View.INVISIBLE and View.VISIBLE. The zip field becomes invisible rather
            // than gone while no state is chosen, so it keeps its half of the row beside the state
            // button.
            if(httpAction.getParam("card_holder_zip") != null || httpAction.getParam("card_holder_zip_numeric") != null) {
               zip.setVisibility(TextUtils.isEmpty(value)?4:0);
            }
         }

         EditText cityField = (EditText)this.dialog.findViewById(1006);
         if(cityField != null && action != null && ((HttpAction)action).getParam("card_holder_city") != null) {
            // 8 and 0 are View.GONE and View.VISIBLE. City and address vanish completely until a
            // state is chosen, but only when the action requests them.
            cityField.setVisibility(TextUtils.isEmpty(value)?8:0);
         }

         EditText address = (EditText)this.dialog.findViewById(1008);
         if(address != null && action != null && ((HttpAction)action).getParam("card_holder_address") != null) {
            address.setVisibility(TextUtils.isEmpty(value)?8:0);
         }
      }

   }

   /**
    * Adds a footer below the anchor view: a one-pixel separator (id 101), the help link (id 11),
    * the terms link (id 1014) when footerUrl is set, and a right-aligned logo (id 1013) with the
    * 'powered by' label to its left. Because these ids are fixed, each layout holds one footer,
    * and the anchor must be a different view.
    */
   private void addFooter(Context context, UiFactory factory, RelativeLayout tl, int anchor) {
      ImageView hr = new ImageView(context);
      android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      params.addRule(RelativeLayout.BELOW, anchor);
      params.topMargin = LocalizedStrings.dpToPx(context, 20.0F);
      hr.setId(101);
      hr.setImageDrawable(new ColorDrawable(-11711155));
      hr.setLayoutParams(params);
      tl.addView(hr);
      Button help = factory.newLinkButton();
      params = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.BELOW, 101);
      params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      params.topMargin = LocalizedStrings.dpToPx(context, 10.0F);
      help.setId(11);
      help.setText(LocalizedStrings.getString(context, "cc_help"));
      help.setOnClickListener(this.helpListener);
      help.setLayoutParams(params);
      tl.addView(help);
      // The terms link sits right of the help link and shows footerText, or the URL itself when
      // there is no caption. Both links share helpListener, which tells them apart by id.
      if(this.footerUrl != null) {
         Button link = factory.newLinkButton();
         params = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         params.addRule(RelativeLayout.BELOW, 101);
         params.addRule(RelativeLayout.RIGHT_OF, 11);
         params.topMargin = LocalizedStrings.dpToPx(context, 10.0F);
         link.setId(1014);
         link.setText(this.footerText != null?this.footerText:this.footerUrl);
         link.setOnClickListener(this.helpListener);
         link.setLayoutParams(params);
         tl.addView(link);
      }

      ImageView logo = new ImageView(context);
      android.widget.RelativeLayout.LayoutParams logoParams = new android.widget.RelativeLayout.LayoutParams(LocalizedStrings.dpToPx(context, 60.0F), LocalizedStrings.dpToPx(context, 16.0F));
      logoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      logoParams.addRule(RelativeLayout.BELOW, 101);
      logoParams.topMargin = LocalizedStrings.dpToPx(context, 12.0F);
      logoParams.rightMargin = LocalizedStrings.dpToPx(context, 6.0F);
      logo.setLayoutParams(logoParams);
      logo.setScaleType(ImageView.ScaleType.FIT_END);
      logo.setImageDrawable(LocalizedStrings.getDrawable(context, "powered"));
      logo.setId(1013);
      tl.addView(logo);
      TextView label = factory.newText();
      android.widget.RelativeLayout.LayoutParams labelParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      labelParams.setMargins(0, 0, LocalizedStrings.dpToPx(context, 5.0F), 0);
      labelParams.addRule(RelativeLayout.LEFT_OF, 1013);
      labelParams.addRule(RelativeLayout.ALIGN_TOP, 1013);
      label.setLayoutParams(labelParams);
      label.setText(LocalizedStrings.getString(context, "cc_powered_by"));
      tl.addView(label);
   }

   @Override
   public final Dialog createDialog(Context context, UiFactory factory) {
      // Cleared so that when no branch builds a screen, the null check near the end falls back to
      // the error dialog.
      this.dialog = null;
      // __success__ holds the message to show. State 7 is excluded so the terms link in this
      // screen's footer can still open the legal text.
      if(this.params != null && this.params.get("__success__") != null && this.state != 7) {
         String message = (String)this.params.get("__success__");
         View.OnClickListener doneListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
               // Done cancels the dialog, and the shared cancel listener sends the finish message
               // because __success__ is set.
               if(CcbActionDialogBuilder.this.dialog != null) {
                  CcbActionDialogBuilder.this.dialog.cancel();
               }
            }
         };
         // Success screen: a centered title, the message from __success__, and a Done button (id
         // 4), with the footer below.
         Dialog successDialog = factory.newDialog();
         RelativeLayout layout = new RelativeLayout(context);
         LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
         layoutParams.setMargins(LocalizedStrings.dpToPx(context, 12.0F), LocalizedStrings.dpToPx(context, 12.0F), LocalizedStrings.dpToPx(context, 12.0F), LocalizedStrings.dpToPx(context, 10.0F));
         layout.setLayoutParams(layoutParams);
         TextView title = factory.newTitle(true);
         android.widget.RelativeLayout.LayoutParams titleParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         titleParams.setMargins(0, LocalizedStrings.dpToPx(context, 15.0F), 0, 0);
         titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
         titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
         titleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
         title.setLayoutParams(titleParams);
         title.setId(1000);
         title.setText(LocalizedStrings.getString(context, "cc_pay_done_title"));
         title.setGravity(Gravity.CENTER_HORIZONTAL);
         layout.addView(title);
         TextView text = factory.newText();
         android.widget.RelativeLayout.LayoutParams textParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         textParams.setMargins(0, LocalizedStrings.dpToPx(context, 15.0F), 0, 0);
         textParams.addRule(RelativeLayout.BELOW, 1000);
         textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
         textParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
         text.setLayoutParams(textParams);
         text.setId(1);
         text.setText(message);
         text.setGravity(Gravity.CENTER_HORIZONTAL);
         layout.addView(text);
         Button done = factory.newPrimaryButton();
         android.widget.RelativeLayout.LayoutParams doneParams = new android.widget.RelativeLayout.LayoutParams(LocalizedStrings.dpToPx(context, 70.0F), -2);
         doneParams.setMargins(0, LocalizedStrings.dpToPx(context, 20.0F), 0, 0);
         doneParams.addRule(RelativeLayout.BELOW, 1);
         doneParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
         done.setLayoutParams(doneParams);
         done.setOnClickListener(doneListener);
         done.setId(4);
         done.setText(LocalizedStrings.getString(context, "cc_pay_done_action"));
         layout.addView(done);
         this.addFooter(context, factory, layout, 4);
         factory.setContent(successDialog, false, layout);
         this.dialog = successDialog;
      } else if(this.state == 0) {
         // Both names share the payment confirmation screen; they differ only in where Accept
         // leads (see selectionListener).
         if(this.name.equals("select_existing_card") || this.name.equals("setup_account")) {
            // A missing last4digits becomes '', which selects the 'new card' text and leaves the
            // card button without a click listener.
            String last4 = this.params != null?(String)this.params.get("last4digits"):null;
            String cardType = this.params != null?(String)this.params.get("cardType"):null;
            String amount = this.params != null?(String)this.params.get("price_amount"):null;
            String currency = this.params != null?(String)this.params.get("price_currency"):null;
            Dialog payDialog = factory.newDialog();
            RelativeLayout layout = new RelativeLayout(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
            layoutParams.setMargins(LocalizedStrings.dpToPx(context, 12.0F), LocalizedStrings.dpToPx(context, 12.0F), LocalizedStrings.dpToPx(context, 12.0F), LocalizedStrings.dpToPx(context, 10.0F));
            layout.setLayoutParams(layoutParams);
            if(last4 == null) {
               last4 = "";
            }

            // This button (id 7) stays GONE; it serves only as the top anchor for the icon.
            Button hidden = factory.newLinkButton();
            android.widget.RelativeLayout.LayoutParams hiddenParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            hiddenParams.bottomMargin = LocalizedStrings.dpToPx(context, 10.0F);
            hiddenParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            hiddenParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            hiddenParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            hidden.setLayoutParams(hiddenParams);
            hidden.setId(7);
            hidden.setVisibility(View.GONE);
            hidden.setOnClickListener(this.selectionListener);
            layout.addView(hidden);
            ImageView iconView = new ImageView(context);
            android.widget.RelativeLayout.LayoutParams iconParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            iconParams.addRule(RelativeLayout.BELOW, 7);
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            iconView.setId(10);
            iconParams.setMargins(0, LocalizedStrings.dpToPx(context, 2.0F), LocalizedStrings.dpToPx(context, 12.0F), 0);
            iconView.setLayoutParams(iconParams);
            // A set icon id is loaded as a resource drawable; -1 falls back to the 'cart'
            // drawable.
            iconView.setImageDrawable(this.icon != -1?context.getResources().getDrawable(this.icon):LocalizedStrings.getDrawable(context, "cart"));
            layout.addView(iconView);
            TextView title = factory.newTitle(true);
            android.widget.RelativeLayout.LayoutParams titleParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleParams.addRule(RelativeLayout.ALIGN_TOP, 10);
            titleParams.addRule(RelativeLayout.RIGHT_OF, 10);
            titleParams.setMargins(0, 0, 0, 0);
            title.setLayoutParams(titleParams);
            title.setId(8);
            // The price shows as amount and currency joined by a space, for example '2.99 EUR',
            // and as '-' when either is missing.
            title.setText(LocalizedStrings.getString(context, "cc_pay_title", new String[]{amount != null && currency != null?amount + " " + currency:"-"}));
            layout.addView(title);
            String cardText;
            String changeText;
            if(TextUtils.isEmpty(last4)) {
               cardText = LocalizedStrings.getString(context, "cc_pay_new");
               changeText = null;
            } else {
               // With a card type, the detail text gets the last four digits and the type;
               // otherwise it gets only the digits. The second line offers to change the card.
               cardText = cardType != null?LocalizedStrings.getString(context, "cc_pay_detail", new String[]{last4, cardType}):LocalizedStrings.getString(context, "cc_pay", new String[]{last4});
               changeText = LocalizedStrings.getString(context, "cc_pay_change");
            }

            Button card = factory.newTwoLineButton(cardText, changeText);
            android.widget.RelativeLayout.LayoutParams cardParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cardParams.addRule(RelativeLayout.BELOW, 8);
            cardParams.addRule(RelativeLayout.ALIGN_LEFT, 8);
            card.setLayoutParams(cardParams);
            card.setId(6);
            if(!TextUtils.isEmpty(last4)) {
               card.setOnClickListener(this.selectionListener);
            }

            layout.addView(card);
            // With cancel shown, Accept sits right of Cancel; without it, Accept stands alone,
            // aligned under the title.
            if(factory.showCancel) {
               Button cancel = factory.newSecondaryButton();
               android.widget.RelativeLayout.LayoutParams cancelParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
               cancelParams.setMargins(0, LocalizedStrings.dpToPx(context, 10.0F), 0, 0);
               cancelParams.addRule(RelativeLayout.ALIGN_LEFT, 8);
               cancelParams.addRule(RelativeLayout.BELOW, 6);
               cancel.setLayoutParams(cancelParams);
               cancel.setOnClickListener(this.selectionListener);
               cancel.setId(5);
               cancel.setText(LocalizedStrings.getString(context, "cancel"));
               layout.addView(cancel);
               Button accept = factory.newPrimaryButton();
               android.widget.RelativeLayout.LayoutParams acceptParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
               acceptParams.setMargins(LocalizedStrings.dpToPx(context, 10.0F), LocalizedStrings.dpToPx(context, 10.0F), 0, 0);
               acceptParams.addRule(RelativeLayout.BELOW, 6);
               acceptParams.addRule(RelativeLayout.RIGHT_OF, 5);
               accept.setLayoutParams(acceptParams);
               accept.setOnClickListener(this.selectionListener);
               accept.setId(4);
               accept.setText(LocalizedStrings.getString(context, "accept_and_buy"));
               layout.addView(accept);
            } else {
               Button accept = factory.newPrimaryButton();
               android.widget.RelativeLayout.LayoutParams acceptParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
               acceptParams.setMargins(0, LocalizedStrings.dpToPx(context, 10.0F), 0, 0);
               acceptParams.addRule(RelativeLayout.BELOW, 6);
               acceptParams.addRule(RelativeLayout.ALIGN_LEFT, 8);
               accept.setLayoutParams(acceptParams);
               accept.setOnClickListener(this.selectionListener);
               accept.setId(4);
               accept.setText(LocalizedStrings.getString(context, "accept_and_buy"));
               layout.addView(accept);
            }

            this.addFooter(context, factory, layout, 4);
            factory.setContent(payDialog, true, layout);
            this.dialog = payDialog;
         } else if(this.name.equals("add_credit_card")) {
            // Card entry form. Each field is hidden when the confirm action exists but does not
            // request the matching parameter; zip, city and address also depend on the chosen
            // state. With no HttpAction confirm, every parameter-based field stays visible.
            Dialog cardDialog = factory.newDialog();
            RelativeLayout layout = new RelativeLayout(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
            layoutParams.setMargins(LocalizedStrings.dpToPx(context, 12.0F), LocalizedStrings.dpToPx(context, 12.0F), LocalizedStrings.dpToPx(context, 12.0F), LocalizedStrings.dpToPx(context, 10.0F));
            layout.setLayoutParams(layoutParams);
            PaymentHandler confirmAction = this.getAction("confirm");
            // A confirm action that is not an HttpAction counts as absent, because getParam exists
            // only on HttpAction.
            if(!(confirmAction instanceof HttpAction)) {
               confirmAction = null;
            }

            TextView title = factory.newTitle(false);
            android.widget.RelativeLayout.LayoutParams titleParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleParams.setMargins(0, LocalizedStrings.dpToPx(context, 4.0F), 0, 0);
            titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            titleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            title.setLayoutParams(titleParams);
            title.setId(1000);
            title.setText(LocalizedStrings.getString(context, "cc_card_title"));
            layout.addView(title);
            EditText cardName = factory.newEditText();
            android.widget.RelativeLayout.LayoutParams nameParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            nameParams.setMargins(0, LocalizedStrings.dpToPx(context, 10.0F), 0, 0);
            nameParams.addRule(RelativeLayout.BELOW, 1000);
            nameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            nameParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            cardName.setHint(LocalizedStrings.getString(context, "cc_card_name"));
            cardName.setId(1001);
            cardName.setLayoutParams(nameParams);
            cardName.setSingleLine(true);
            cardName.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            // When card_holder_name is absent from the action, the name field is hidden. The
            // fields below follow the same rule with their own parameter.
            if(confirmAction != null && ((HttpAction)confirmAction).getParam("card_holder_name") == null) {
               cardName.setVisibility(View.GONE);
            }

            layout.addView(cardName);
            final EditText cardNumber = factory.newEditText();
            android.widget.RelativeLayout.LayoutParams numberParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            numberParams.setMargins(0, LocalizedStrings.dpToPx(context, 10.0F), 0, 0);
            numberParams.addRule(RelativeLayout.BELOW, 1001);
            numberParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            numberParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            cardNumber.setHint(LocalizedStrings.getString(context, "cc_card_number"));
            cardNumber.setId(1002);
            cardNumber.setLayoutParams(numberParams);
            cardNumber.setSingleLine(true);
            // The number field is formatted by CardRules with a space separator and two prefix
            // rules; the first rule matches numbers that start with 34 or 37.
            cardNumber.addTextChangedListener(new CardRules(' ', new CardRules.PrefixRule[]{new CardRules.PrefixRule(new int[]{4, 6, 5}) {
               @Override
               public boolean matches(String digits) {
                  return digits.startsWith("34") || digits.startsWith("37");
               }
            }, new CardRules.PrefixRule(4, 4)}));
            // Once the digits form a complete number (16, or 15 that isAmexNumber accepts), focus
            // moves to the next field below.
            cardNumber.addTextChangedListener(new TextWatcher() {
               @Override
               public void beforeTextChanged(CharSequence s, int start, int count, int after) {
               }

               @Override
               public void onTextChanged(CharSequence s, int start, int before, int count) {
               }

               @Override
               public void afterTextChanged(Editable s) {
                  String number = s.toString().replace(" ", "");
                  if(number.length() == 16 || CcbActionDialogBuilder.isAmexNumber(number)) {
                     View next = cardNumber.focusSearch(View.FOCUS_DOWN);
                     if(next != null) {
                        next.requestFocus();
                     }
                  }
               }
            });
            cardNumber.setKeyListener(new SeparatorKeyListener(' '));
            // Leaving the field shows the length error without pulling focus back.
            cardNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
               @Override
               public void onFocusChange(View view, boolean hasFocus) {
                  if(!hasFocus) {
                     CcbActionDialogBuilder.validateCardNumber((TextView)view, false);
                  }
               }
            });
            if(confirmAction != null && ((HttpAction)confirmAction).getParam("card_number") == null) {
               cardNumber.setVisibility(View.GONE);
            }

            layout.addView(cardNumber);
            EditText expires = factory.newEditText();
            android.widget.RelativeLayout.LayoutParams expiresParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            expiresParams.setMargins(0, LocalizedStrings.dpToPx(context, 10.0F), 0, 0);
            expiresParams.addRule(RelativeLayout.BELOW, 1002);
            expiresParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            expiresParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            expires.setHint(LocalizedStrings.getString(context, "cc_card_expires"));
            expires.setId(1003);
            expires.setLayoutParams(expiresParams);
            expires.setSingleLine(true);
            expires.addTextChangedListener(new CardRules());
            expires.addTextChangedListener(new AutoAdvanceTextWatcher(expires, 5));
            expires.setKeyListener(new SeparatorKeyListener('/'));
            // Leaving the expiry field checks the date first and runs the parameter's pattern only
            // if the date is valid, so at most one error is set.
            expires.setOnFocusChangeListener(new RegexFocusListener(confirmAction, "card_expiration_date") {
               @Override
               public void onFocusChange(View view, boolean hasFocus) {
                  if(!hasFocus && CcbActionDialogBuilder.validateExpiry((TextView)view, false)) {
                     super.onFocusChange(view, hasFocus);
                  }
               }
            });
            if(confirmAction != null && ((HttpAction)confirmAction).getParam("card_expiration_date") == null) {
               expires.setVisibility(View.GONE);
            }

            layout.addView(expires);
            EditText cvv = factory.newEditText();
            android.widget.RelativeLayout.LayoutParams cvvParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cvvParams.setMargins(0, LocalizedStrings.dpToPx(context, 10.0F), 0, 0);
            cvvParams.addRule(RelativeLayout.BELOW, 1003);
            cvvParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            cvvParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            cvv.setHint(LocalizedStrings.getString(context, "cc_card_cvv"));
            cvv.setId(1004);
            if(confirmAction != null && ((HttpAction)confirmAction).getParam("card_cvv") == null) {
               cvv.setVisibility(View.GONE);
            }

            cvv.setLayoutParams(cvvParams);
            cvv.setSingleLine(true);
            cvv.setInputType(InputType.TYPE_CLASS_NUMBER);
            cvv.addTextChangedListener(new AutoAdvanceTextWatcher(cvv, 4));
            // Leaving the CVV field checks only its length; no pattern listener is attached to
            // this field.
            cvv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
               @Override
               public void onFocusChange(View view, boolean hasFocus) {
                  if(!hasFocus) {
                     CcbActionDialogBuilder.validateCvv((TextView)view, false);
                  }
               }
            });
            layout.addView(cvv);
            // The state button and the zip field share one horizontal row (id 4323), each with
            // half the width; city is placed below the row.
            LinearLayout stateRow = new LinearLayout(context);
            android.widget.RelativeLayout.LayoutParams rowParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowParams.setMargins(0, LocalizedStrings.dpToPx(context, 10.0F), 0, 0);
            rowParams.addRule(RelativeLayout.BELOW, 1004);
            rowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            stateRow.setLayoutParams(rowParams);
            stateRow.setId(4323);
            Button stateButton = factory.newSpinnerButton();
            // stateName is null when no state has been set and empty when an empty value was set;
            // the button shows these two cases differently.
            String stateName = this.getParameter("__state__");
            stateButton.setOnClickListener(this.cardFormListener);
            stateButton.setId(1005);
            stateButton.setText(stateName == null?LocalizedStrings.getString(context, "cc_card_state"):(stateName.length() > 0?stateName:"N/A"));
            stateButton.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5F));
            stateRow.addView(stateButton);
            // When the action does not request a state, the button is hidden and stateButton
            // becomes null, so zip, city and address no longer wait for a state.
            if(confirmAction != null && ((HttpAction)confirmAction).getParam("card_holder_state") == null) {
               stateButton.setVisibility(View.GONE);
               stateButton = null;
            }

            EditText zip = factory.newEditText();
            zip.setHint(LocalizedStrings.getString(context, "cc_card_zip"));
            zip.setId(1007);
            zip.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5F));
            zip.setSingleLine(true);
            // The zip pattern comes from card_holder_zip when the action requests it, and from
            // card_holder_zip_numeric otherwise.
            zip.setOnFocusChangeListener(new RegexFocusListener(confirmAction, new String[]{"card_holder_zip", "card_holder_zip_numeric"}));
            // Gone when neither zip parameter is requested. Invisible while a state is required
            // but not yet chosen, which keeps the row's layout.
            if(confirmAction != null && ((HttpAction)confirmAction).getParam("card_holder_zip") == null && ((HttpAction)confirmAction).getParam("card_holder_zip_numeric") == null) {
               zip.setVisibility(View.GONE);
            } else if(stateButton != null && TextUtils.isEmpty(stateName)) {
               zip.setVisibility(View.INVISIBLE);
            }

            // The numeric zip variant switches to a number keyboard.
            if(confirmAction != null && ((HttpAction)confirmAction).getParam("card_holder_zip_numeric") != null) {
               zip.setInputType(InputType.TYPE_CLASS_NUMBER);
            }

            stateRow.addView(zip);
            layout.addView(stateRow);
            // The city field is built directly, not through the factory, so its background, text
            // size and color are set here.
            GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-15592942, -15592942});
            background.setGradientType(0);
            background.setStroke(1, -12105913);
            AutoCompleteTextView city = new AutoCompleteTextView(factory.context);
            city.setBackgroundDrawable(background);
            city.setTextSize(factory.textSize(14.0F));
            city.setTextColor(Color.WHITE);
            android.widget.RelativeLayout.LayoutParams cityParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cityParams.setMargins(0, LocalizedStrings.dpToPx(context, 10.0F), 0, 0);
            cityParams.addRule(RelativeLayout.BELOW, 4323);
            cityParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            cityParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            city.setHint(LocalizedStrings.getString(context, "cc_card_city"));
            city.setId(1006);
            city.setLayoutParams(cityParams);
            city.setSingleLine(true);
            city.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            // Enter moves on to the address when the action asks for one; otherwise it finishes
            // input.
            city.setImeOptions(confirmAction != null && ((HttpAction)confirmAction).getParam("card_holder_address") != null?EditorInfo.IME_ACTION_NEXT:EditorInfo.IME_ACTION_DONE);
            // Suggestions come from the chosen state's city list; putParameter replaces them when
            // the state changes.
            if(stateName != null && stateName.length() > 0) {
               ProvinceInfo province = ProvinceInfo.forName(stateName);
               if(province != null && province.cities != null) {
                  city.setAdapter(new ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, province.cities));
               }
            }

            // Hidden while a required state is unchosen, or when the action does not request a
            // city.
            if(stateButton != null && TextUtils.isEmpty(stateName) || confirmAction != null && ((HttpAction)confirmAction).getParam("card_holder_city") == null) {
               city.setVisibility(View.GONE);
            }

            layout.addView(city);
            EditText address = factory.newEditText();
            android.widget.RelativeLayout.LayoutParams addressParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            addressParams.setMargins(0, LocalizedStrings.dpToPx(context, 10.0F), 0, 0);
            addressParams.addRule(RelativeLayout.BELOW, 1006);
            addressParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            addressParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            address.setHint(LocalizedStrings.getString(context, "cc_card_address"));
            address.setId(1008);
            address.setLayoutParams(addressParams);
            address.setSingleLine(true);
            address.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            // Uses the same hiding rule as the city field, with card_holder_address.
            if(stateButton != null && TextUtils.isEmpty(stateName) || confirmAction != null && ((HttpAction)confirmAction).getParam("card_holder_address") == null) {
               address.setVisibility(View.GONE);
            }

            layout.addView(address);
            Button accept = factory.newPrimaryButton();
            android.widget.RelativeLayout.LayoutParams acceptParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            acceptParams.setMargins(0, LocalizedStrings.dpToPx(context, 20.0F), 0, 0);
            acceptParams.addRule(RelativeLayout.BELOW, 1008);
            acceptParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            accept.setLayoutParams(acceptParams);
            accept.setOnClickListener(this.cardFormListener);
            accept.setId(4);
            accept.setText(LocalizedStrings.getString(context, "accept_and_buy"));
            layout.addView(accept);
            // When the factory allows cancelling, Cancel is placed left of Accept.
            if(factory.showCancel) {
               Button cancel = factory.newSecondaryButton();
               android.widget.RelativeLayout.LayoutParams cancelParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
               cancelParams.setMargins(0, LocalizedStrings.dpToPx(context, 20.0F), LocalizedStrings.dpToPx(context, 10.0F), 0);
               cancelParams.addRule(RelativeLayout.LEFT_OF, 4);
               cancelParams.addRule(RelativeLayout.BELOW, 1008);
               cancel.setLayoutParams(cancelParams);
               cancel.setOnClickListener(this.cardFormListener);
               cancel.setId(5);
               cancel.setText(LocalizedStrings.getString(context, "cancel"));
               layout.addView(cancel);
            }

            // The optional 'bank' drawable goes under the buttons. The footer anchors to it when
            // present, and to the Accept button otherwise.
            Drawable bank = LocalizedStrings.getDrawable(context, "bank");
            int footerAnchor;
            if(bank != null) {
               ImageView bankImage = new ImageView(context);
               android.widget.RelativeLayout.LayoutParams bankLayout = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
               bankLayout.addRule(RelativeLayout.BELOW, 4);
               bankLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
               bankImage.setId(1009);
               bankLayout.setMargins(0, LocalizedStrings.dpToPx(context, 10.0F), 0, 0);
               bankImage.setLayoutParams(bankLayout);
               bankImage.setImageDrawable(bank);
               layout.addView(bankImage);
               footerAnchor = 1009;
            } else {
               footerAnchor = 4;
            }

            this.addFooter(context, factory, layout, footerAnchor);
            factory.setContent(cardDialog, false, layout);
            this.dialog = cardDialog;
         } else if(this.name.equals("verify_cvv")) {
            String title = LocalizedStrings.getString(context, "cc_verify_ccv_title");
            String hint = LocalizedStrings.getString(context, "cc_verify_ccv");
            String confirm = LocalizedStrings.getString(context, "cc_verify_ccv_confirm_action");
            String cancel = factory.showCancel?LocalizedStrings.getString(context, "cancel"):null;
            this.dialog = factory.newInputDialog(title, null, null, hint, InputType.TYPE_CLASS_NUMBER, confirm, null, cancel, this.cvvListener);
         }
      } else if(this.state == 1) {
         View.OnClickListener loginListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
               switch(v.getId()) {
               case 4:
                  // Both fields must be non-empty. Unlike account creation there is no length
                  // rule, and the password is sent as the SHA-1 hex of its trimmed text.
                  PaymentHandler accept = CcbActionDialogBuilder.this.getAction("login");
                  if(accept != null && CcbActionDialogBuilder.this.dialog != null) {
                     EditText emailForm = (EditText)CcbActionDialogBuilder.this.dialog.findViewById(1010);
                     String emailText = emailForm.getText().toString();
                     if(TextUtils.isEmpty(emailText)) {
                        emailForm.setError(LocalizedStrings.getString(emailForm.getContext(), "cc_error_required"));
                        emailForm.requestFocus();
                        return;
                     }

                     EditText pwdField = (EditText)CcbActionDialogBuilder.this.dialog.findViewById(1011);
                     String pwdText = pwdField.getText().toString().trim();
                     if(TextUtils.isEmpty(pwdText)) {
                        pwdField.setError(LocalizedStrings.getString(pwdField.getContext(), "cc_error_required"));
                        pwdField.requestFocus();
                        return;
                     }

                     accept.setRule(new PaymentHandler.SmsRule("email", emailText, true, null));
                     accept.setRule(new PaymentHandler.SmsRule("password", CcbActionDialogBuilder.sha1Hex(pwdText), true, null));
                     CcbActionDialogBuilder.this.logEvent("Confirm clicked", null);
                     CcbActionDialogBuilder.this.pending = "Login view displayed";
                     CcbActionDialogBuilder.this.addAction(accept);
                  }
                  break;
               case 5:
                  if(CcbActionDialogBuilder.this.dialog != null) {
                     CcbActionDialogBuilder.this.dialog.cancel();
                  }
                  break;
               case 6:
                  CcbActionDialogBuilder.this.state = 3;
                  CcbActionDialogBuilder.this.sendMessage("fortumo:dialog/action");
               default:
               }
            }
         };
         // Layout ids: 1000 title, 1010 email, 1011 password, 4 Confirm, 5 Cancel, 6 forgot link.
         // loginListener finds the fields by these ids.
         Dialog loginDialog = factory.newDialog();
         RelativeLayout layout = new RelativeLayout(context);
         LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
         layoutParams.setMargins(LocalizedStrings.dpToPx(context, 12.0F), LocalizedStrings.dpToPx(context, 12.0F), LocalizedStrings.dpToPx(context, 12.0F), LocalizedStrings.dpToPx(context, 10.0F));
         layout.setLayoutParams(layoutParams);
         TextView title = factory.newTitle(false);
         android.widget.RelativeLayout.LayoutParams titleParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         titleParams.setMargins(0, LocalizedStrings.dpToPx(context, 4.0F), 0, 0);
         titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
         titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
         titleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
         title.setLayoutParams(titleParams);
         title.setId(1000);
         title.setText(LocalizedStrings.getString(context, "cc_login_title"));
         layout.addView(title);
         EditText email = factory.newEditText();
         android.widget.RelativeLayout.LayoutParams emailParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         emailParams.setMargins(0, LocalizedStrings.dpToPx(context, 10.0F), 0, 0);
         emailParams.addRule(RelativeLayout.BELOW, 1000);
         emailParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
         emailParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
         email.setHint(LocalizedStrings.getString(context, "cc_email"));
         email.setId(1010);
         email.setLayoutParams(emailParams);
         email.setSingleLine(true);
         email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
         layout.addView(email);
         EditText password = factory.newEditText();
         android.widget.RelativeLayout.LayoutParams passwordParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         passwordParams.setMargins(0, LocalizedStrings.dpToPx(context, 10.0F), 0, 0);
         passwordParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
         passwordParams.addRule(RelativeLayout.BELOW, 1010);
         passwordParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
         password.setHint(LocalizedStrings.getString(context, "cc_password"));
         password.setId(1011);
         password.setLayoutParams(passwordParams);
         password.setSingleLine(true);
         password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
         layout.addView(password);
         Button confirm = factory.newPrimaryButton();
         android.widget.RelativeLayout.LayoutParams confirmParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         confirmParams.setMargins(0, LocalizedStrings.dpToPx(context, 20.0F), 0, 0);
         confirmParams.addRule(RelativeLayout.BELOW, 1011);
         confirmParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
         confirm.setLayoutParams(confirmParams);
         confirm.setOnClickListener(loginListener);
         confirm.setId(4);
         confirm.setText(LocalizedStrings.getString(context, "confirm"));
         layout.addView(confirm);
         if(factory.showCancel) {
            Button cancel = factory.newSecondaryButton();
            android.widget.RelativeLayout.LayoutParams cancelParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cancelParams.setMargins(0, LocalizedStrings.dpToPx(context, 20.0F), LocalizedStrings.dpToPx(context, 10.0F), 0);
            cancelParams.addRule(RelativeLayout.LEFT_OF, 4);
            cancelParams.addRule(RelativeLayout.BELOW, 1011);
            cancel.setLayoutParams(cancelParams);
            cancel.setOnClickListener(loginListener);
            cancel.setId(5);
            cancel.setText(LocalizedStrings.getString(context, "cancel"));
            layout.addView(cancel);
         }

         Button forgot = factory.newTwoLineButton(null, null);
         android.widget.RelativeLayout.LayoutParams forgotParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         forgotParams.setMargins(0, LocalizedStrings.dpToPx(context, 12.0F), 0, 0);
         // The forgot link sits on the left, on the Confirm button's baseline.
         forgotParams.addRule(RelativeLayout.ALIGN_BASELINE, 4);
         forgotParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
         forgot.setLayoutParams(forgotParams);
         forgot.setText(LocalizedStrings.getString(context, "cc_password_forgot"));
         forgot.setId(6);
         forgot.setOnClickListener(loginListener);
         layout.addView(forgot);
         // The footer sits under the Confirm button.
         this.addFooter(context, factory, layout, 4);
         factory.setContent(loginDialog, false, layout);
         this.dialog = loginDialog;
      } else if(this.state == 2) {
         View.OnClickListener confirmListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
               switch(v.getId()) {
               case 4:
                  PaymentHandler accept = CcbActionDialogBuilder.this.getAction("login");
                  if(accept != null && CcbActionDialogBuilder.this.dialog != null) {
                     // Id 12 is the input dialog's text field, which here holds the password.
                     EditText passwordEdit = (EditText)CcbActionDialogBuilder.this.dialog.findViewById(12);
                     String passwordText = passwordEdit.getText().toString().trim();
                     if(TextUtils.isEmpty(passwordText)) {
                        passwordEdit.setError(LocalizedStrings.getString(passwordEdit.getContext(), "cc_error_required"));
                        passwordEdit.requestFocus();
                        return;
                     }

                     // A missing email is sent as a null value.
                     String emailText = CcbActionDialogBuilder.this.params != null?(String)CcbActionDialogBuilder.this.params.get("email"):null;
                     accept.setRule(new PaymentHandler.SmsRule("email", emailText, true, null));
                     accept.setRule(new PaymentHandler.SmsRule("password", CcbActionDialogBuilder.sha1Hex(passwordText), true, null));
                     CcbActionDialogBuilder.this.logEvent("Confirm clicked", null);
                     CcbActionDialogBuilder.this.pending = "Login view displayed";
                     CcbActionDialogBuilder.this.addAction(accept);
                  }
                  break;
               case 5:
                  if(CcbActionDialogBuilder.this.dialog != null) {
                     CcbActionDialogBuilder.this.dialog.cancel();
                  }
                  break;
               case 6:
                  CcbActionDialogBuilder.this.state = 3;
                  CcbActionDialogBuilder.this.sendMessage("fortumo:dialog/action");
               default:
               }
            }
         };
         // confirmListener handles ids 4, 5 and 6 of the input dialog as confirm, cancel and
         // forgot.
         String title = LocalizedStrings.getString(context, "cc_password_confirm_title");
         String message = this.params != null?(String)this.params.get("email"):null;
         String hint = LocalizedStrings.getString(context, "cc_password");
         String accept = LocalizedStrings.getString(context, "cc_password_confirm_action");
         String forgot = LocalizedStrings.getString(context, "cc_password_forgot");
         String cancel = null;
         if(factory.showCancel) {
            cancel = LocalizedStrings.getString(context, "cancel");
         }

         this.dialog = factory.newInputDialog(title, message, null, hint, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, accept, forgot, cancel, confirmListener);
      } else if(this.state == 3) {
         View.OnClickListener forgotListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
               switch(v.getId()) {
               case 4:
                  PaymentHandler passForgotAction = CcbActionDialogBuilder.this.getAction("forgot_password");
                  if(passForgotAction != null && CcbActionDialogBuilder.this.dialog != null) {
                     // Field 12 holds the prefilled email, which the user may change before
                     // submitting.
                     EditText emailForm = (EditText)CcbActionDialogBuilder.this.dialog.findViewById(12);
                     String emailText = emailForm.getText().toString();
                     if(TextUtils.isEmpty(emailText)) {
                        emailForm.setError(LocalizedStrings.getString(emailForm.getContext(), "cc_error_required"));
                        emailForm.requestFocus();
                        return;
                     }

                     passForgotAction.setRule(new PaymentHandler.SmsRule("email", emailText, true, null));
                     CcbActionDialogBuilder.this.logEvent("Confirm clicked", null);
                     CcbActionDialogBuilder.this.pending = "Forgot view displayed";
                     CcbActionDialogBuilder.this.addAction(passForgotAction);
                  }
                  break;
               case 5:
                  if(CcbActionDialogBuilder.this.dialog != null) {
                     CcbActionDialogBuilder.this.dialog.cancel();
                  }
               default:
               }
            }
         };
         String title = LocalizedStrings.getString(context, "cc_password_recover_title");
         String email = this.params != null?(String)this.params.get("email"):null;
         String hint = LocalizedStrings.getString(context, "cc_email");
         String accept = LocalizedStrings.getString(context, "cc_password_recover_action");
         String cancel = null;
         if(factory.showCancel) {
            cancel = LocalizedStrings.getString(context, "cancel");
         }

         // The third argument prefills the field with the stored email; the message argument is
         // null here.
         this.dialog = factory.newInputDialog(title, null, email, hint, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, accept, null, cancel, forgotListener);
      } else if(this.state == 4) {
         String changeCard = LocalizedStrings.getString(context, "cc_option_change_card");
         String changeAccount = LocalizedStrings.getString(context, "cc_option_change_account");
         String create = LocalizedStrings.getString(context, "cc_option_create_account");
         CheckedItemAdapter options = new CheckedItemAdapter(context, new String[]{changeCard, changeAccount, create}, new String[]{null, null, null});
         // -1 leaves no item checked at first.
         Dialog optDialog = (new AlertDialog.Builder(context)).setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
               // The list dismisses itself first, and then the new state is announced.
               dialogInterface.dismiss();
               if(which == 0) {
                  CcbActionDialogBuilder.this.state = 5;
               } else if(which == 1) {
                  CcbActionDialogBuilder.this.state = 1;
               } else {
                  CcbActionDialogBuilder.this.state = 6;
               }

               CcbActionDialogBuilder.this.sendMessage("fortumo:dialog/action");
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
               // Cancelling the list returns to the main screen.
               CcbActionDialogBuilder.this.state = 0;
               CcbActionDialogBuilder.this.sendMessage("fortumo:dialog/action");
            }
         }).create();
         // Removes the window title; Window.requestFeature has to run before the content is set.
         optDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
         this.dialog = optDialog;
      } else if(this.state == 5) {
         View.OnClickListener confirmListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
               switch(v.getId()) {
               case 4:
                  PaymentHandler accept = CcbActionDialogBuilder.this.getAction("login");
                  if(accept != null && CcbActionDialogBuilder.this.dialog != null) {
                     EditText passwordEdit = (EditText)CcbActionDialogBuilder.this.dialog.findViewById(12);
                     String passwordText = passwordEdit.getText().toString().trim();
                     if(TextUtils.isEmpty(passwordText)) {
                        passwordEdit.setError(LocalizedStrings.getString(passwordEdit.getContext(), "cc_error_required"));
                        passwordEdit.requestFocus();
                        return;
                     }

                     String emailText = CcbActionDialogBuilder.this.params != null?(String)CcbActionDialogBuilder.this.params.get("email"):null;
                     accept.setRule(new PaymentHandler.SmsRule("email", emailText, true, null));
                     accept.setRule(new PaymentHandler.SmsRule("password", CcbActionDialogBuilder.sha1Hex(passwordText), true, null));
                     CcbActionDialogBuilder.this.logEvent("Confirm clicked", null);
                     CcbActionDialogBuilder.this.pending = "Login view displayed";
                     CcbActionDialogBuilder.this.addAction(accept);
                  }
                  break;
               case 5:
                  if(CcbActionDialogBuilder.this.dialog != null) {
                     CcbActionDialogBuilder.this.dialog.cancel();
                  }
                  break;
               case 6:
                  CcbActionDialogBuilder.this.state = 3;
                  CcbActionDialogBuilder.this.sendMessage("fortumo:dialog/action");
               default:
               }
            }
         };
         String title = LocalizedStrings.getString(context, "cc_password_confirm_title");
         String message = this.params != null?(String)this.params.get("email"):null;
         String hint = LocalizedStrings.getString(context, "cc_password");
         String accept = LocalizedStrings.getString(context, "cc_password_confirm_action");
         String forgot = LocalizedStrings.getString(context, "cc_password_forgot");
         String cancel = null;
         if(factory.showCancel) {
            cancel = LocalizedStrings.getString(context, "cancel");
         }

         this.dialog = factory.newInputDialog(title, message, null, hint, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, accept, forgot, cancel, confirmListener);
      } else if(this.state == 6) {
         Dialog registerDialog = factory.newDialog();
         RelativeLayout layout = new RelativeLayout(context);
         LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
         layoutParams.setMargins(LocalizedStrings.dpToPx(context, 12.0F), LocalizedStrings.dpToPx(context, 12.0F), LocalizedStrings.dpToPx(context, 12.0F), LocalizedStrings.dpToPx(context, 10.0F));
         layout.setLayoutParams(layoutParams);
         TextView title = factory.newTitle(false);
         android.widget.RelativeLayout.LayoutParams titleParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         titleParams.setMargins(0, LocalizedStrings.dpToPx(context, 4.0F), 0, 0);
         titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
         titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
         titleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
         title.setLayoutParams(titleParams);
         title.setId(1000);
         title.setText(LocalizedStrings.getString(context, "cc_new_account_title"));
         layout.addView(title);
         EditText email = factory.newEditText();
         android.widget.RelativeLayout.LayoutParams emailParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         emailParams.setMargins(0, LocalizedStrings.dpToPx(context, 10.0F), 0, 0);
         emailParams.addRule(RelativeLayout.BELOW, 1000);
         emailParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
         emailParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
         email.setHint(LocalizedStrings.getString(context, "cc_email"));
         email.setId(1010);
         email.setLayoutParams(emailParams);
         email.setSingleLine(true);
         email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
         layout.addView(email);
         // Except on large screens the password fields are stacked; there they sit side by side around a 1px anchor.
         boolean stacked = false;
         // 15 masks the screen-size bits and 3 is the large size, so small, normal and extra-large
         // screens all get the stacked layout.
         if((context.getResources().getConfiguration().screenLayout & 15) != 3) {
            stacked = true;
         }

         if(!stacked) {
            // A 1x1 view centered under the email field; the two password fields go to its left
            // and right.
            ImageView anchor = new ImageView(context);
            android.widget.RelativeLayout.LayoutParams anchorParams = new android.widget.RelativeLayout.LayoutParams(1, 1);
            anchorParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            anchorParams.addRule(RelativeLayout.BELOW, 1010);
            anchor.setId(99);
            anchor.setImageDrawable(new ColorDrawable(-11711155));
            anchor.setLayoutParams(anchorParams);
            layout.addView(anchor);
         }

         EditText password = factory.newEditText();
         android.widget.RelativeLayout.LayoutParams passwordParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         passwordParams.setMargins(0, LocalizedStrings.dpToPx(context, 10.0F), 0, 0);
         passwordParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
         if(stacked) {
            passwordParams.addRule(RelativeLayout.BELOW, 1010);
            passwordParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
         } else {
            passwordParams.addRule(RelativeLayout.BELOW, 99);
            passwordParams.addRule(RelativeLayout.LEFT_OF, 99);
         }

         password.setHint(LocalizedStrings.getString(context, "cc_password"));
         password.setId(1011);
         password.setLayoutParams(passwordParams);
         password.setSingleLine(true);
         password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
         layout.addView(password);
         EditText repassword = factory.newEditText();
         android.widget.RelativeLayout.LayoutParams repasswordParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         repasswordParams.setMargins(0, LocalizedStrings.dpToPx(context, 10.0F), 0, 0);
         repasswordParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
         if(stacked) {
            repasswordParams.addRule(RelativeLayout.BELOW, 1011);
            repasswordParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
         } else {
            repasswordParams.addRule(RelativeLayout.BELOW, 99);
            repasswordParams.addRule(RelativeLayout.RIGHT_OF, 99);
         }

         repassword.setHint(LocalizedStrings.getString(context, "cc_password_repeat"));
         repassword.setId(1012);
         repassword.setLayoutParams(repasswordParams);
         repassword.setSingleLine(true);
         repassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
         layout.addView(repassword);
         // The hint text (id 1) sits under the password fields, and the buttons anchor to it.
         TextView hint = factory.newText();
         android.widget.RelativeLayout.LayoutParams hintParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         hintParams.setMargins(0, LocalizedStrings.dpToPx(context, 10.0F), 0, 0);
         hintParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
         hintParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
         hintParams.addRule(RelativeLayout.BELOW, 1012);
         hint.setLayoutParams(hintParams);
         hint.setId(1);
         hint.setText(LocalizedStrings.getString(context, "cc_new_account_hint"));
         layout.addView(hint);
         Button confirm = factory.newPrimaryButton();
         android.widget.RelativeLayout.LayoutParams confirmParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         confirmParams.setMargins(0, LocalizedStrings.dpToPx(context, 20.0F), 0, 0);
         confirmParams.addRule(RelativeLayout.BELOW, 1);
         confirmParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
         confirm.setLayoutParams(confirmParams);
         confirm.setOnClickListener(this.passwordListener);
         confirm.setId(4);
         confirm.setText(LocalizedStrings.getString(context, "confirm"));
         layout.addView(confirm);
         if(factory.showCancel) {
            Button cancel = factory.newSecondaryButton();
            android.widget.RelativeLayout.LayoutParams cancelParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cancelParams.setMargins(0, LocalizedStrings.dpToPx(context, 20.0F), LocalizedStrings.dpToPx(context, 10.0F), 0);
            cancelParams.addRule(RelativeLayout.LEFT_OF, 4);
            cancelParams.addRule(RelativeLayout.BELOW, 1);
            cancel.setLayoutParams(cancelParams);
            cancel.setOnClickListener(this.passwordListener);
            cancel.setId(5);
            cancel.setText(LocalizedStrings.getString(context, "cancel"));
            layout.addView(cancel);
         }

         Button login = factory.newTwoLineButton(null, null);
         android.widget.RelativeLayout.LayoutParams loginParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         loginParams.setMargins(0, LocalizedStrings.dpToPx(context, 12.0F), 0, 0);
         loginParams.addRule(RelativeLayout.ALIGN_BASELINE, 4);
         loginParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
         login.setLayoutParams(loginParams);
         login.setText(LocalizedStrings.getString(context, "cc_login"));
         login.setId(6);
         login.setOnClickListener(this.passwordListener);
         layout.addView(login);
         this.addFooter(context, factory, layout, 4);
         factory.setContent(registerDialog, false, layout);
         this.dialog = registerDialog;
      } else if(this.state == 7) {
         View.OnClickListener backListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
               if(CcbActionDialogBuilder.this.dialog != null) {
                  CcbActionDialogBuilder.this.dialog.cancel();
               }
            }
         };
         String[] buttons = new String[]{LocalizedStrings.getString(context, "back"), null, null};
         // The back label is the first of three button labels; the other two are null.
         this.dialog = factory.newHtmlDialog(this.footerHtml, buttons, backListener);
      }

      // Any combination not matched above gets an error dialog naming the name and state. Examples
      // are an unknown name in state 0 or a state outside 0 to 7.
      if(this.dialog == null) {
         new StringBuilder("CcbActionDialogBuilder.createDialog() : dialog's name '").append(this.name).append("'/").append(Integer.toString(this.state)).append(" isn't found");
         this.dialog = factory.newErrorDialog("Unknown dialog: " + this.name + "/" + Integer.toString(this.state), new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
               CcbActionDialogBuilder.this.logEvent("Cancel clicked", null);
               // The error dialog's button skips the shared cancel listener and reports straight
               // to cancelListener.
               CcbActionDialogBuilder.this.cancelListener.onCancel(CcbActionDialogBuilder.this.dialog);
            }
         });
      }

      if(this.dialog != null) {
         // One cancel listener handles back navigation for every screen and takes the place of any
         // set while building, such as the option list's.
         this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               // After a success, the flow is finished.
               if(CcbActionDialogBuilder.this.params != null && CcbActionDialogBuilder.this.params.get("__success__") != null) {
                  CcbActionDialogBuilder.this.sendMessage("fortumo:finish");
               } else if(CcbActionDialogBuilder.this.state == 0) {
                  // In state 0, the card form and the CVV prompt ask for a restart unless params
                  // has noRestart. The payment screen, or either of those with noRestart, reports
                  // cancel to cancelListener if one is set.
                  if((CcbActionDialogBuilder.this.name.equals("add_credit_card") || CcbActionDialogBuilder.this.name.equals("verify_cvv")) && (CcbActionDialogBuilder.this.params == null || CcbActionDialogBuilder.this.params.get("noRestart") == null)) {
                     CcbActionDialogBuilder.this.logEvent("Back clicked", null);
                     CcbActionDialogBuilder.this.sendMessage("fortumo:dialog/restart");
                  } else if(CcbActionDialogBuilder.this.cancelListener != null) {
                     CcbActionDialogBuilder.this.logEvent("Cancel clicked", null);
                     CcbActionDialogBuilder.this.cancelListener.onCancel(dialog);
                  }
               } else if(CcbActionDialogBuilder.this.name.equals("setup_account")) {
                  // For setup_account, back leads from recovery (3) to login (1), from login (1)
                  // to account creation (6), and from anything else to the main screen (0).
                  // Leaving the option list (4) is not logged as a back click.
                  int nextState = CcbActionDialogBuilder.this.state == 3?1:(CcbActionDialogBuilder.this.state == 1?6:0);
                  if(CcbActionDialogBuilder.this.state != 4) {
                     CcbActionDialogBuilder.this.logEvent("Back clicked", null);
                  }

                  CcbActionDialogBuilder.this.state = nextState;
                  CcbActionDialogBuilder.this.sendMessage("fortumo:dialog/action");
               } else {
                  // Other names always return to the main screen.
                  CcbActionDialogBuilder.this.logEvent("Back clicked", null);
                  CcbActionDialogBuilder.this.state = 0;
                  CcbActionDialogBuilder.this.sendMessage("fortumo:dialog/action");
               }

            }
         });
      }

      return this.dialog;
   }

   @Override
   public final void setDialogTheme(int themeId) {
      this.icon = themeId;
   }

   @Override
   public final void prepareDialog(Context context, Dialog dialog, UiFactory factory) {
      String event = null;
      if(this.params != null && this.params.get("__success__") != null) {
         event = "Payment successful displayed";
      } else if(this.state == 0) {
         if(!this.name.equals("select_existing_card") && !this.name.equals("setup_account")) {
            if(this.name.equals("add_credit_card")) {
               event = "Add card displayed";
            } else if(this.name.equals("verify_cvv")) {
               event = "Payment cvv displayed";
            }
         } else {
            event = "Payment dialog displayed";
         }
      } else if(this.state == 1) {
         event = "Login view displayed";
      } else if(this.state == 2) {
         event = "Login view displayed";
      } else if(this.state == 3) {
         event = "Forgot view displayed";
      } else if(this.state == 5) {
         event = "Login view displayed";
      } else if(this.state == 6) {
         event = "Create new Account displayed";
      }

      if(event != null) {
         this.trackDisplayed(event);
      }

   }

   @Override
   public final Map getParameters() {
      return this.params;
   }

   @Override
   public final void onError(String reason) {
      String event = null;
      // Names other than the six listed give no event but still clear pending.
      if(this.pending != null) {
         if(this.pending.equals("Payment cvv displayed")) {
            event = "Payment cvv failed";
         } else if(this.pending.equals("Create new Account displayed")) {
            event = "New account failed";
         } else if(this.pending.equals("Forgot view displayed")) {
            event = "Forgot failed";
         } else if(this.pending.equals("Payment confirmation displayed")) {
            event = "Payment confirmation declined";
         } else if(this.pending.equals("Login view displayed")) {
            event = "Login failed";
         } else if(this.pending.equals("Add card displayed")) {
            event = "Add card declined";
         }

         this.pending = null;
      }

      if(event != null) {
         HashMap log = new HashMap();
         if(reason != null) {
            log.put("reason", reason);
         }

         Analytics.trackEvent(event, log);
      }

   }

   @Override
   public final void onDismiss() {
      String event = null;
      if(this.pending != null) {
         if(this.pending.equals("Payment cvv displayed")) {
            event = "Payment cvv successful";
         } else if(this.pending.equals("Create new Account displayed")) {
            event = "New account created";
         } else if(this.pending.equals("Forgot view displayed")) {
            event = "Forgot successful";
         } else if(this.pending.equals("Payment confirmation displayed")) {
            event = "Payment confirmation accepted";
         } else if(this.pending.equals("Login view displayed")) {
            event = "Login successful";
         } else if(this.pending.equals("Add card displayed")) {
            event = "Add card completed";
         }

         this.pending = null;
      }

      if(event != null) {
         HashMap log = new HashMap();
         Analytics.trackEvent(event, log);
      }

   }

   @Override
   public final Bundle getExtras() {
      Bundle extras = new Bundle();
      extras.putString("com.fortumo.android.key.ATYPE", "CCB");
      extras.putString("com.fortumo.android.key.NAME", this.name);
      extras.putString("com.fortumo.android.key.DISPLAYED", this.displayed);
      extras.putString("com.fortumo.android.key.PENDING", this.pending);
      extras.putInt("com.fortumo.android.key.STATE", this.state);
      extras.putInt("com.fortumo.android.key.ICON", this.icon);
      extras.putString("com.fortumo.android.key.FOOTER_TEXT", this.footerText);
      extras.putString("com.fortumo.android.key.FOOTER_URL", this.footerUrl);
      extras.putString("com.fortumo.android.key.FOOTER_HTML", this.footerHtml);
      if(this.params != null) {
         extras.putSerializable("com.fortumo.android.key.PARAMS", this.params);
      }

      int count = 0;
      if(this.actions != null) {
         // Actions are stored as ACTION_0 to ACTION_n-1 in map iteration order, each as the Bundle
         // from its own getExtras; the Bundle constructor passes each one to
         // SmsSender.createAction.
         for(Map.Entry action : (Set<Map.Entry>)this.actions.entrySet()) {
            extras.putBundle("com.fortumo.android.key.ACTION_" + count, ((PaymentHandler)action.getValue()).getExtras());
            ++count;
         }
      }

      // The count lets the Bundle constructor know how many ACTION_i entries to read; 0 when there
      // are no actions.
      extras.putInt("com.fortumo.android.key.ACTION_COUNT", count);
      return extras;
   }

   /**
    * On focus loss, checks the field against the pattern of the first listed parameter that the
    * action requests, without taking focus. With no action or no such parameter, it does nothing.
    */
   class RegexFocusListener implements View.OnFocusChangeListener {
      private CcbActionDialogBuilder owner = CcbActionDialogBuilder.this;
      private Pattern pattern = null;

      public RegexFocusListener(PaymentHandler action, String string) {
         this(action, new String[]{string});
      }

      public RegexFocusListener(PaymentHandler action, String[] strings) {
         // A non-null action must be an HttpAction because of the cast below. The loop stops at
         // the first parameter found, even if its pattern is null.
         if(action != null && strings.length > 0) {
            for(String string : strings) {
               PaymentHandler.SmsRule rule = ((HttpAction)action).getParam(string);
               if(rule != null) {
                  this.pattern = rule.pattern;
                  return;
               }
            }
         }

      }

      @Override
      public void onFocusChange(View view, boolean hasFocus) {
         // The cast to EditText means this listener only suits EditText fields.
         if(!hasFocus && this.pattern != null) {
            CcbActionDialogBuilder.validatePattern((EditText)view, this.pattern, false);
         }

      }
   }
}
