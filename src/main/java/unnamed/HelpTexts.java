/*
 * Holds the app's help content as one flat array of strings. Each title is followed directly by
 * the text that explains it, so the six entries make twelve elements.
 */
package unnamed;

public final class HelpTexts {
    /**
     * Even indexes hold titles and the next odd index holds that title's help, so a reader steps
     * through the array by two. Adding an entry needs both strings, or every later pair shifts by
     * one. The field is static and not final, so code in the package can replace the array.
     */
    static Object[] labels = new Object[]{
            "Backlight",
            "Keep screen backlight on",
            "Display Mode",
            "Show the time remaining (Countdown) or elapsed time (Timer)",
            "Quick Timer",
            "Quickly set an alarm for a number of minutes or seconds.\n\nUse Setup to switch between Countdown and Timer mode\n\n" +
                    "* Change the time using up/down/left/right, or numeric keys (or touch screen if supported by your mobile device). \n" +
                    "* Hold the key for a faster time change.\n" +
                    "* Press 'space' or '0' to clear the time.\n" +
                    "* Use Start/Stop/Pause as required.\n" +
                    "* Once the timer is started the volume can be adjusted.\n" +
                    "* When the time has finished an alarm will sound.",
            "Times",
            "Select from a list of preferred times. Choose whether to show times sorted in order or by most recent use",
            "Full Size Advert",
            "Choose when full size adverts are shown\nOn Exit: Only when exiting from app. Banner adverts are shown at other times\nWhile Waiting: Frequently, while waiting for the timer to finish.",
            "Location Service",
            "App may attempt to provide local adverts. Choose Use GPS for a more accurate estimate of your location if GPS is available"
    };
}
