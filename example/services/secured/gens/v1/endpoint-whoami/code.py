def whoami():
    """The call's API key and HTTP request metadata, as the node hands them to a function."""
    return {"key": used_api_key, "metadata": http_request_metadata}
