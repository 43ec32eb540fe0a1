# Stand-in for the platform's custom Python model server: scores records with the endpoint's code.py.
"""User contract. code.py defines a class `Model`:
  Model(data_folder)   data_folder: path of the endpoint's managed folder, or None when it has none
  predict(records)     records: a list of dicts, one per row; values that parse as numbers come as float,
                       others as str, missing ones as None. Returns a list with one result per row:
                       a number (regression), a label (classification), {"prediction": label,
                       "probas": {label: p}} (classification with probabilities), or None (row not scored).
  Before each predict call the model's used_api_key (the query's API key, decrypted, or None) and
  http_request_metadata (dict, or None unless the server enables isRequestMetadataEnabled) are set.
The folders of the endpoint's lib/ are on sys.path when code.py loads. An exception raised by the model fails
the query; DkuCustomApiException(message, http_code) picks its HTTP status.
"""
import importlib.util
import time

from daltetra.apinode.predict import link

state = {}


def start(req):
    spec = importlib.util.spec_from_file_location("code", req["codeFilePath"])
    code = importlib.util.module_from_spec(spec)
    spec.loader.exec_module(code)
    folders = req.get("resourceFolderPaths") or []
    state["model"] = code.Model(folders[0] if folders else None)
    state["classification"] = req.get("modelType") == "CLASSIFICATION"
    return {"ok": True}


def value(v):
    try:
        return float(v)
    except (TypeError, ValueError):
        return v


def predict(req):
    columns = req["records"]
    n = max((len(v) for v in columns.values()), default=0)
    rows = [{c: value(v[i]) for c, v in columns.items()} for i in range(n)]
    state["model"].used_api_key, state["model"].http_request_metadata = req.get("usedAPIKey"), req.get("httpRequestMetadata")
    started = time.perf_counter()
    preds = list(state["model"].predict(rows))
    exec_us = int((time.perf_counter() - started) * 1e6)
    if len(preds) != n:
        raise ValueError("Model.predict returned %d results for %d rows" % (len(preds), n))
    items = []
    for p in preds:
        if p is None:
            items.append({"ignored": True, "ignoreReason": "IGNORED_BY_MODEL"})
        elif isinstance(p, dict):
            items.append(p)
        else:
            items.append({"prediction": str(p) if state["classification"] else float(p)})
    return {"classification" if state["classification"] else "regression": items, "execTimeUS": exec_us}


if __name__ == "__main__":
    link.serve(start, predict)
