/* Site-specific additions to the admin GUI (script/custom.js, loaded by every page): none. */
