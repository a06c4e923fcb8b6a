package egnc.moh.base.pages;

/**
 * Loading states a page can show: loading, loading only, stopped with content, error or blank.
 */
public interface ILoadingModel {

    void startLoading();

    void startLoadingOnly();

    void stopLoading();

    void stopLoadingWithError();

    void stopLoadingWithBlank();

    boolean isLoading();

}
