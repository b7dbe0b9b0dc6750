/*
 * Builds the full endpoint addresses of a remote HTTP API as string constants, plus three boxed
 * Boolean defaults, and lets any class that implements this interface use them by simple name, as
 * BaseLoadingActivity does. Every field is implicitly public static final, and every address joins
 * one host, the /api/ prefix, a version segment taken from the App singleton, /method/ and a
 * script name ending in .inc.php. None of the fields is a compile-time constant, so the first read
 * of any of them initializes the interface, which runs the initializers top to bottom and calls
 * App.getInstance() at that moment.
 */
package com.almetix.app.api;

import com.almetix.app.app.App;

/**
 * API paths
 */
public interface ApiUrls {

    /**
     * Boxed Boolean rather than boolean, so this is not a constant variable and javac does not
     * copy it into callers; the first read of it, like the first read of any field here,
     * initializes the whole interface, including the App.getInstance() call below. Implementing
     * the interface does not trigger that, because an interface without default methods is not
     * initialized together with its implementing classes. Compare it with equals or unbox it,
     * since == between two Boolean objects compares references.
     */
    Boolean defaultTrue = true;
    /**
     * Holds the same value as defaultTrue, but as a separate field, so editing one initializer
     * leaves readers of the other unchanged.
     */
    Boolean defaultEnabled = true;
    /**
     * Autoboxing a boolean literal yields the shared Boolean.FALSE instance, just as the two
     * fields above both hold Boolean.TRUE.
     */
    Boolean defaultFalse = false;
    /**
     * Read exactly once, when the interface initializes, so later changes to App's apiVersion
     * never reach the addresses below. The App singleton must already exist by then: a null
     * instance makes this line throw, which shows up as ExceptionInInitializerError on the first
     * access and NoClassDefFoundError on every later one. A null apiVersion does not fail but is
     * joined into each address as the text null. It must stay above the list, because naming it
     * before its declaration is an illegal forward reference.
     */
    String apiSegment = App.getInstance().apiVersion;

    /**
     * Each entry is the host and /api/ prefix, the version segment, /method/ and a server script
     * name; for example, with apiSegment holding v2, signInUrl becomes the host followed by
     * /api/v2/method/account.signIn.inc.php. The strings are joined at interface initialization,
     * not at compile time, because apiSegment is not constant. The host is written out in every
     * entry, so changing it means editing each line. Script names mix dotted, underscored and
     * trailing-underscore forms, as in group.menu_bottom_sheet_, and are sent exactly as written,
     * so altering one changes the request path.
     */
    String
            accountSettingsUrl = "https://service.example/api/" + apiSegment + "/method/account.getSettings.inc.php",
            dialogsUrl = "https://service.example/api/" + apiSegment + "/method/dialogs.get.inc.php",
            newDialogsUrl = "https://service.example/api/" + apiSegment + "/method/dialogs_new.get.inc.php",
            chatUpdateUrl = "https://service.example/api/" + apiSegment + "/method/chat.update.inc.php",
            signInUrl = "https://service.example/api/" + apiSegment + "/method/account.signIn.inc.php",
            signUpUrl = "https://service.example/api/" + apiSegment + "/method/account.signUp.inc.php",
            authorizeUrl = "https://service.example/api/" + apiSegment + "/method/account.authorize.inc.php",
            setGcmTokenUrl = "https://service.example/api/" + apiSegment + "/method/account.setGcmToken.inc.php",
            signInByFacebookUrl = "https://service.example/api/" + apiSegment + "/method/account.signInByFacebook.inc.php",
            signInByGoogleUrl = "https://service.example/api/" + apiSegment + "/method/account.signInByGoogle.inc.php",
            recoveryUrl = "https://service.example/api/" + apiSegment + "/method/account.recovery.inc.php",
            setPasswordUrl = "https://service.example/api/" + apiSegment + "/method/account.setPassword.inc.php",
            deactivateUrl = "https://service.example/api/" + apiSegment + "/method/account.deactivate.inc.php",
            saveAccountSettingsUrl = "https://service.example/api/" + apiSegment + "/method/account.saveSettings.inc.php",
            connectFacebookUrl = "https://service.example/api/" + apiSegment + "/method/account.connectToFacebook.inc.php",
            disconnectFacebookUrl = "https://service.example/api/" + apiSegment + "/method/account.disconnectFromFacebook.inc.php",
            logOutUrl = "https://service.example/api/" + apiSegment + "/method/account.logOut.inc.php",
            setAllowCommentsUrl = "https://service.example/api/" + apiSegment + "/method/account.setAllowComments.inc.php",
            setAllowMessagesUrl = "https://service.example/api/" + apiSegment + "/method/account.setAllowMessages.inc.php",
            setAllowPhotosCommentsUrl = "https://service.example/api/" + apiSegment + "/method/account.setAllowPhotosComments.inc.php",
            removeGiftUrl = "https://service.example/api/" + apiSegment + "/method/gifts.remove.inc.php",
            giftsUrl = "https://service.example/api/" + apiSegment + "/method/gifts.get.inc.php",
            selectGiftUrl = "https://service.example/api/" + apiSegment + "/method/gifts.select.inc.php",
            sendGiftUrl = "https://service.example/api/" + apiSegment + "/method/gifts.send.inc.php",
            setGeoLocationUrl = "https://service.example/api/" + apiSegment + "/method/account.setGeoLocation.inc.php",
            peopleNearbyUrl = "https://service.example/api/" + apiSegment + "/method/profile.getPeopleNearby.inc.php",
            addFundsUrl = "https://service.example/api/" + apiSegment + "/method/account.addFunds.inc.php",
            setGhostModeUrl = "https://service.example/api/" + apiSegment + "/method/account.setGhostMode.inc.php",
            setVerifiedBadgeUrl = "https://service.example/api/" + apiSegment + "/method/account.setVerifiedBadge.inc.php",
            disableAdsUrl = "https://service.example/api/" + apiSegment + "/method/account.disableAds.inc.php",
            guestsUrl = "https://service.example/api/" + apiSegment + "/method/guests.get.inc.php",
            sendSupportTicketUrl = "https://service.example/api/" + apiSegment + "/method/support.sendTicket.inc.php",
            setAllowLikesGcmUrl = "https://service.example/api/" + apiSegment + "/method/account.setAllowLikesGCM.inc.php",
            setAllowCommentsGcmUrl = "https://service.example/api/" + apiSegment + "/method/account.setAllowCommentsGCM.inc.php",
            setAllowFollowersGcmUrl = "https://service.example/api/" + apiSegment + "/method/account.setAllowFollowersGCM.inc.php",
            setAllowMessagesGcmUrl = "https://service.example/api/" + apiSegment + "/method/account.setAllowMessagesGCM.inc.php",
            setAllowGiftsGcmUrl = "https://service.example/api/" + apiSegment + "/method/account.setAllowGiftsGCM.inc.php",
            setAllowCommentReplyGcmUrl = "https://service.example/api/" + apiSegment + "/method/account.setAllowCommentReplyGCM.inc.php",
            profileUrl = "https://service.example/api/" + apiSegment + "/method/profile.get.inc.php",
            profileFollowingsUrl = "https://service.example/api/" + apiSegment + "/method/profile.followings.inc.php",
            profileFollowersUrl = "https://service.example/api/" + apiSegment + "/method/profile.followers.inc.php",
            followProfileUrl = "https://service.example/api/" + apiSegment + "/method/profile.follow.inc.php",
            reportProfileUrl = "https://service.example/api/" + apiSegment + "/method/profile.report.inc.php",
            uploadProfilePhotoUrl = "https://service.example/api/" + apiSegment + "/method/profile.uploadPhoto.inc.php",
            uploadProfileCoverUrl = "https://service.example/api/" + apiSegment + "/method/profile.uploadCover.inc.php",
            wallUrl = "https://service.example/api/" + apiSegment + "/method/wall.get.inc.php",
            myQuestionsUrl = "https://service.example/api/" + apiSegment + "/method/my_questions.get.inc.php",
            groupMenuBottomSheetUrl = "https://service.example/api/" + apiSegment + "/method/group.menu_bottom_sheet_.inc.php",
            saveGroupSettingsUrl = "https://service.example/api/" + apiSegment + "/method/group.saveSettings.inc.php",
            groupUrl = "https://service.example/api/" + apiSegment + "/method/group.get.inc.php",
            myGroupsUrl = "https://service.example/api/" + apiSegment + "/method/group.getMyGroups.inc.php",
            managedGroupsUrl = "https://service.example/api/" + apiSegment + "/method/group.getManagedGroups.inc.php",
            groupFollowersUrl = "https://service.example/api/" + apiSegment + "/method/group.getFollowers.inc.php",
            followGroupUrl = "https://service.example/api/" + apiSegment + "/method/group.follow.inc.php",
            searchGroupsUrl = "https://service.example/api/" + apiSegment + "/method/group.search.inc.php",
            uploadGroupPhotoUrl = "https://service.example/api/" + apiSegment + "/method/group.uploadPhoto.inc.php",
            groupWallUrl = "https://service.example/api/" + apiSegment + "/method/group.getWall.inc.php",
            blacklistUrl = "https://service.example/api/" + apiSegment + "/method/blacklist.get.inc.php",
            addBlacklistUrl = "https://service.example/api/" + apiSegment + "/method/blacklist.add.inc.php",
            removeBlacklistUrl = "https://service.example/api/" + apiSegment + "/method/blacklist.remove.inc.php",
            removePhotosUrl = "https://service.example/api/" + apiSegment + "/method/photos.remove.inc.php",
            photosUrl = "https://service.example/api/" + apiSegment + "/method/photos.get.inc.php",
            newPhotosUrl = "https://service.example/api/" + apiSegment + "/method/photos.new.inc.php",
            reportPhotosUrl = "https://service.example/api/" + apiSegment + "/method/photos.report.inc.php",
            uploadPhotoImgUrl = "https://service.example/api/" + apiSegment + "/method/photos.uploadImg.inc.php",
            imagesUrl = "https://service.example/api/" + apiSegment + "/method/images.get.inc.php",
            commentImageUrl = "https://service.example/api/" + apiSegment + "/method/images.comment.inc.php",
            removeImageCommentUrl = "https://service.example/api/" + apiSegment + "/method/images.commentRemove.inc.php",
            likeImageUrl = "https://service.example/api/" + apiSegment + "/method/images.like.inc.php",
            imageLikesUrl = "https://service.example/api/" + apiSegment + "/method/images.likes.inc.php",
            notificationsUrl = "https://service.example/api/" + apiSegment + "/method/notifications.get.inc.php",
            hashtagsUrl = "https://service.example/api/" + apiSegment + "/method/hashtags.get.inc.php",
            feedsUrl = "https://service.example/api/" + apiSegment + "/method/feeds.get.inc.php",
            itemUrl = "https://service.example/api/" + apiSegment + "/method/item.get.inc.php",
            questionItemUrl = "https://service.example/api/" + apiSegment + "/method/question_item.get.inc.php",
            streamUrl = "https://service.example/api/" + apiSegment + "/method/stream.get.inc.php",
            questionStreamUrl = "https://service.example/api/" + apiSegment + "/method/question_stream.get.inc.php",
            popularUrl = "https://service.example/api/" + apiSegment + "/method/popular.get.inc.php",
            checkUsernameUrl = "https://service.example/api/" + apiSegment + "/method/app.checkUsername.inc.php",
            checkPhoneUrl = "https://service.example/api/" + apiSegment + "/method/app.checkPhone.inc.php",
            termsUrl = "https://service.example/api/" + apiSegment + "/method/app.terms.inc.php",
            guidelinesUrl = "https://service.example/api/" + apiSegment + "/method/app.guidelines.inc.php",
            faqUrl = "https://service.example/api/" + apiSegment + "/method/app.faq.inc.php",
            thanksUrl = "https://service.example/api/" + apiSegment + "/method/app.thanks.inc.php",
            searchUrl = "https://service.example/api/" + apiSegment + "/method/app.search.inc.php",
            searchPreloadUrl = "https://service.example/api/" + apiSegment + "/method/app.searchPreload.inc.php",
            removeItemsUrl = "https://service.example/api/" + apiSegment + "/method/items.remove.inc.php",
            removeQuestionItemsUrl = "https://service.example/api/" + apiSegment + "/method/question_items.remove.inc.php",
            itemsUrl = "https://service.example/api/" + apiSegment + "/method/items.get.inc.php",
            uploadItemImgUrl = "https://service.example/api/" + apiSegment + "/method/items.uploadImg.inc.php",
            newItemsUrl = "https://service.example/api/" + apiSegment + "/method/items.new.inc.php",
            newQuestionItemUrl = "https://service.example/api/" + apiSegment + "/method/question_item.new.inc.php",
            editItemsUrl = "https://service.example/api/" + apiSegment + "/method/items.edit.inc.php",
            editQuestionItemsUrl = "https://service.example/api/" + apiSegment + "/method/question_items.edit.inc.php",
            reportItemsUrl = "https://service.example/api/" + apiSegment + "/method/items.report.inc.php",
            likeItemsUrl = "https://service.example/api/" + apiSegment + "/method/items.like.inc.php",
            likeQuestionItemsUrl = "https://service.example/api/" + apiSegment + "/method/question_items.like.inc.php",
            followQuestionItemUrl = "https://service.example/api/" + apiSegment + "/method/question_item.follow.inc.php",
            likeQuestionCommentsUrl = "https://service.example/api/" + apiSegment + "/method/question_comments.like.inc.php",
            itemLikesUrl = "https://service.example/api/" + apiSegment + "/method/items.likes.inc.php",
            questionItemLikesUrl = "https://service.example/api/" + apiSegment + "/method/question_items.likes.inc.php",
            favoritesUrl = "https://service.example/api/" + apiSegment + "/method/favorites.get.inc.php",
            removeCommentsUrl = "https://service.example/api/" + apiSegment + "/method/comments.remove.inc.php",
            removeQuestionCommentsUrl = "https://service.example/api/" + apiSegment + "/method/question_comments.remove.inc.php",
            newCommentsUrl = "https://service.example/api/" + apiSegment + "/method/comments.new.inc.php",
            newQuestionCommentsUrl = "https://service.example/api/" + apiSegment + "/method/question_comments.new.inc.php",
            chatUrl = "https://service.example/api/" + apiSegment + "/method/chat.get.inc.php",
            removeChatUrl = "https://service.example/api/" + apiSegment + "/method/chat.remove.inc.php",
            previousChatUrl = "https://service.example/api/" + apiSegment + "/method/chat.getPrevious.inc.php",
            nextChatUrl = "https://service.example/api/" + apiSegment + "/method/chat.getNext.inc.php",
            conversationsUrl = "https://service.example/api/" + apiSegment + "/method/conversations.get.inc.php",
            newMsgUrl = "https://service.example/api/" + apiSegment + "/method/msg.new.inc.php",
            uploadMsgImgUrl = "https://service.example/api/" + apiSegment + "/method/msg.uploadImg.inc.php",
            blogsUrl = "https://service.example/api/" + apiSegment + "/method/blogs.get.inc.php",
            trendingBlogPostsUrl = "https://service.example/api/" + apiSegment + "/method/trending_blog_posts.get.inc.php",
            relatedBlogPostsUrl = "https://service.example/api/" + apiSegment + "/method/related_blog_posts.get.inc.php",
            categoryBlogPostsUrl = "https://service.example/api/" + apiSegment + "/method/categories_blog_posts.get.inc.php",
            allCategoryBlogPostsUrl = "https://service.example/api/" + apiSegment + "/method/categories_all_blog_posts.get.inc.php",
            blogCommentsUrl = "https://service.example/api/" + apiSegment + "/method/blog_comments_get.inc.php",
            newBlogCommentUrl = "https://service.example/api/" + apiSegment + "/method/blog_comment_new.inc.php",
            blogViewCountUrl = "https://service.example/api/" + apiSegment + "/method/blog_update_view_count.inc.php";
}
