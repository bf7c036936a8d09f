package com.taltavia.isd.sksj.api;

/**
 * Description of a key card; its members come with the card API of ISKSJObject.
 */
public interface ICardInfo {
}
