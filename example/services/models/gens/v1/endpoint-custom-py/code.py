import json
import os

from linear import score


class Model:
    def __init__(self, data_folder):
        with open(os.path.join(data_folder, "factor.json")) as f:
            self.factor = json.load(f)["factor"]

    def predict(self, records):
        return [None if r.get("x1") is None else self.factor * score(r["x1"], r.get("x2") or 0) for r in records]
