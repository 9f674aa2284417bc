// Stand-in for MaterialShowcaseView's IShowcaseListener: told when an overlay shows and when it is dismissed.
package uk.co.deanwild.materialshowcaseview;

public interface IShowcaseListener {

    void onShowcaseDisplayed(MaterialShowcaseView showcaseView);

    void onShowcaseDismissed(MaterialShowcaseView showcaseView);
}
